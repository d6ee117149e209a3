// Stand-in for LiveKit's RoomEvent (io.livekit.android.events). The stand-in Room emits Connected,
// Disconnected and the local track events; the others come only from a server and exist here for the
// code's checks.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.TrackPublication

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class ParticipantConnected(room: Room) : RoomEvent(room)
    class ParticipantDisconnected(room: Room) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room) : RoomEvent(room)
    class TrackPublished(room: Room, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnpublished(room: Room, val publication: TrackPublication) : RoomEvent(room)
    class TrackMuted(room: Room, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnmuted(room: Room, val publication: TrackPublication) : RoomEvent(room)
    class TrackSubscribed(room: Room) : RoomEvent(room)
    class TrackUnsubscribed(room: Room) : RoomEvent(room)
    class TrackPublicationFailed(room: Room) : RoomEvent(room)
}
