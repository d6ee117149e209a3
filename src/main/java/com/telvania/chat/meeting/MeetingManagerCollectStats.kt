/*
 * Every five seconds, while the room is connected, gathers publisher and subscriber stats and
 * stores the lowest round-trip time in the meeting state; otherwise it clears rttMs.
 */
package com.telvania.chat.meeting

import io.livekit.android.room.Room
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MeetingManager.collectStats(expectedGeneration: Long, currentRoom: Room) {
    while (true) {
        // Ends on cancellation, a new generation, or a different Room.
        if (!currentCoroutineContext().isActive || expectedGeneration != generation || room !== currentRoom) break
        if (currentRoom.state == Room.State.CONNECTED) {
            val publisherReport = withTimeoutOrNull(2_000L) { publisherStats(currentRoom) }
            val subscriberReport = withTimeoutOrNull(2_000L) { subscriberStats(currentRoom) }
            // Timed-out reports are skipped; with none, minOrNull yields null.
            val rtt = listOfNotNull(publisherReport, subscriberReport)
                .flatMap(::roundTripTimes)
                .minOrNull()
            // Rechecked because the stats calls suspend.
            if (expectedGeneration == generation && currentRoom.state == Room.State.CONNECTED) {
                _state.value = _state.value.copy(rttMs = rtt)
            }
        } else if (_state.value.rttMs != null) {
            _state.value = _state.value.copy(rttMs = null)
        }
        delay(5_000L)
    }
}
