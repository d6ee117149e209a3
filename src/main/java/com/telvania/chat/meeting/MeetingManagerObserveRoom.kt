/*
 * Follows one LiveKit room's event stream and applies each event to the manager's state. The
 * generation passed in makes events from a replaced room do nothing. Connection events set the
 * phase and message. Participant, track, speaker and mute changes all call refreshMedia. An
 * unexpected disconnect is handed to recoverDisconnected with the same generation.
 */
package com.telvania.chat.meeting

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

internal suspend fun MeetingManager.observeRoom(currentRoom: Room, expectedGeneration: Long) {
    currentRoom.events.events.collect { event ->
            // Ignore events from a room that belongs to an older connection
            if (expectedGeneration != generation) return@collect
            when (event) {
                is RoomEvent.Connected -> {
                        _state.value = _state.value.copy(phase = MeetingPhase.CONNECTED, error = null)
                    }
                is RoomEvent.Reconnecting -> {
                        // rttMs is also cleared on disconnect, and it stays null until other code
                        // sets it again.
                        _state.value = _state.value.copy(
                            phase = MeetingPhase.RECONNECTING,
                            rttMs = null,
                            message = "媒体连接重建中"
                        )
                    }
                is RoomEvent.Reconnected -> {
                        _state.value = _state.value.copy(phase = MeetingPhase.CONNECTED, message = null)
                        refreshMedia()
                    }
                is RoomEvent.Disconnected -> {
                        _state.value = _state.value.copy(rttMs = null)
                        // Recovery is skipped when the manager is closing or the disconnect was
                        // intentional. The generation lets recovery notice if a newer connection
                        // has replaced this one.
                        if (!closing && !intentionalDisconnect) recoverDisconnected(expectedGeneration)
                    }
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                is RoomEvent.TrackPublished,
                is RoomEvent.TrackUnpublished,
                is RoomEvent.TrackSubscribed,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.ActiveSpeakersChanged,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted -> refreshMedia()
                is RoomEvent.TrackPublicationFailed -> {
                        // Only error is set; the phase is left as it was.
                        _state.value = _state.value.copy(error = "音视频轨道发布失败")
                    }
                else -> Unit
            }
        }
}
