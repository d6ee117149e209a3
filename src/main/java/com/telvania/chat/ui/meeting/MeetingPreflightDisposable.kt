/*
 * Serves as a Compose disposable effect's result: disposing it removes the lifecycle observer and
 * then stops the view model's preflight preview.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MeetingPreflightDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: MeetingRoomViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.preflight.stopPreview()
    }
}
