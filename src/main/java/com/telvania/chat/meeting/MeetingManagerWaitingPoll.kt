package com.telvania.chat.meeting

import com.telvania.chat.util.userMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MeetingManager.pollWhileWaiting(expectedGeneration: Long) {
    while (currentCoroutineContext().isActive &&
        expectedGeneration == generation &&
        _state.value.phase == MeetingPhase.WAITING_ROOM
    ) {
        // Waits before each attempt: 12 s while realtime is connected, since participant.updated
        // can trigger the join sooner, and 3 s otherwise.
        delay(if (realtime.connected.value) 12_000L else 3_000L)
        try {
            joinOnce(expectedGeneration)
        } catch (e: Exception) {
            // Errors don't stop polling; stale generations stay silent.
            if (expectedGeneration == generation) {
                _state.value = _state.value.copy(error = e.userMessage())
            }
        }
    }
}
