// Stand-in for LiveKit's Room (io.livekit.android.room). No server and no media: connect() checks the
// URL and token and becomes CONNECTED, the local participant publishes what it enables, no remote
// participant ever joins, and the stats report the loopback link while connected. Events go out on
// [events].
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

class Room internal constructor(context: Context) {
    /**
     * Only two states here; LiveKit's Room also has CONNECTING and RECONNECTING.
     */
    enum class State { CONNECTED, DISCONNECTED }

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(eventFlow.asSharedFlow())
    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant(this, context)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
    val activeSpeakers: List<Participant> = emptyList()
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)

    /**
     * Opens no connection: LiveKit's connect reaches the server over a WebSocket, while here a ws
     * or wss URL and a non-blank token are enough to become CONNECTED.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.startsWith("wss://") || url.startsWith("ws://")) { "Invalid LiveKit URL: $url" }
        require(token.isNotBlank()) { "LiveKit token is empty" }
        state = State.CONNECTED
        eventFlow.emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        localParticipant.unpublishAll()
        state = State.DISCONNECTED
        emit(RoomEvent.Disconnected(this))
    }

    fun release() = disconnect()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    /**
     * Delivers the fixed loopback stats at once, on the calling thread; LiveKit gathers them from
     * the peer connection.
     */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(linkStats())

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(linkStats())

    internal fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }

    /** The transport and its selected candidate pair, while connected. */
    private fun linkStats(): RTCStatsReport {
        val stats = if (state == State.CONNECTED) {
            listOf(
                RTCStats("transport", "T01", mapOf("selectedCandidatePairId" to "CP01")),
                RTCStats(
                    "candidate-pair",
                    "CP01",
                    mapOf("state" to "succeeded", "nominated" to true, "currentRoundTripTime" to ROUND_TRIP_SECONDS),
                ),
            )
        } else {
            emptyList()
        }
        return RTCStatsReport(stats.associateBy { it.id })
    }

    private companion object {
        const val ROUND_TRIP_SECONDS = 0.03
    }
}
