// Stand-in for LiveKit's LocalVideoTrack (io.livekit.android.room.track): a camera track that accepts
// start and stop of capture; there is no camera behind it.
package io.livekit.android.room.track

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    fun startCapture() = Unit

    fun stopCapture() = Unit
}
