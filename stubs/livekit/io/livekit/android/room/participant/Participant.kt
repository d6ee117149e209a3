// Stand-in for LiveKit's Participant (io.livekit.android.room.participant): its published tracks by
// source.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor(val identity: Identity?, val name: String?) {
    @JvmInline
    value class Identity(val value: String)

    /**
     * Keyed by source, so each source holds at most one publication, unlike LiveKit's map keyed by
     * track sid.
     */
    internal val publications = mutableMapOf<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}
