// Stand-in for LiveKit's TrackPublication (io.livekit.android.room.track): a published track and
// whether it is muted.
package io.livekit.android.room.track

class TrackPublication internal constructor(val track: Track?) {
    var muted = false
        internal set
}
