// Stand-in for LiveKit's RemoteParticipant (io.livekit.android.room.participant): without a server
// none joins the stand-in Room.
package io.livekit.android.room.participant

class RemoteParticipant internal constructor(identity: Identity?, name: String?) : Participant(identity, name)
