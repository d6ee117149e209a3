// Stand-in for LiveKit's LocalAudioTrack (io.livekit.android.room.track): a microphone track; there
// is no microphone behind it.
package io.livekit.android.room.track

class LocalAudioTrack internal constructor(name: String) : Track(name)
