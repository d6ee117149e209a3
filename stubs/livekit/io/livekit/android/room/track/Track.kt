// Stand-in for LiveKit's Track (io.livekit.android.room.track).
package io.livekit.android.room.track

abstract class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }

    open fun dispose() = Unit
}
