// Stand-in for LiveKit's VideoTrack (io.livekit.android.room.track): keeps the renderers it draws
// into; no frames flow here.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class VideoTrack internal constructor(name: String) : Track(name) {
    private val renderers = mutableSetOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers -= renderer
    }

    override fun dispose() = renderers.clear()
}
