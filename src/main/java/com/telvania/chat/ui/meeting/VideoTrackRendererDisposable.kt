/*
 * Disposal result that detaches the current renderer view from the track and then releases it.
 * Each step sits in its own runCatching, so a failed detach still lets release run and no
 * exception leaves dispose. It does nothing when the state holds null.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class VideoTrackRendererDisposable(
    private val renderer: MutableState<TextureViewRenderer?>,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.value?.also { view ->
            runCatching { track.removeRenderer(view) }
            runCatching { view.release() }
        }
    }
}
