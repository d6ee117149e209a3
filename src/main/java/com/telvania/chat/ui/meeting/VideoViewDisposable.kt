/*
 * Disposal result that stops playback on the held VideoView and then sets the state to null, so a
 * second dispose does nothing.
 */
package com.telvania.chat.ui.meeting

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VideoViewDisposable(
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
        videoView.value = null
    }
}
