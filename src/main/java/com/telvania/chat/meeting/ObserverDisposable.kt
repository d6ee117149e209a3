/*
 * DisposableEffect result that detaches the observer from the owner's lifecycle on dispose, so it
 * stops receiving events after the effect leaves composition.
 */
package com.telvania.chat.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
                  private val lifecycleOwner: LifecycleOwner,
                  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
   override fun dispose() {
      lifecycleOwner.lifecycle.removeObserver(observer = observer)
   }
}
