/*
 * Cleanup for a DisposableEffect: when the effect leaves, it detaches whatever renderer is current
 * from the LiveKit video track and releases that renderer.
 */
package com.telvania.chat.meeting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class VideoTrackDisposer(
    private val renderer: MutableState<TextureViewRenderer?>,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // With no renderer set, nothing was attached, so there is nothing to detach or release.
        val current = renderer.value ?: return
        // Each step is wrapped on its own, so a failing removeRenderer still lets release run.
        // Detaching comes first so the track stops feeding a renderer that is about to be
        // released.
        runCatching { track.removeRenderer(current) }
        runCatching { current.release() }
    }
}
