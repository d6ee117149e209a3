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
        // Waits before each attempt, so the first retry comes 3 s after entering.
        delay(3_000L)
        try {
            joinOnce(expectedGeneration)
        } catch (e: Exception) {
            // Errors don't stop polling; stale generations stay silent.
            if (expectedGeneration == generation) {
                _state.value = _state.value.copy(errorMessage = e.userMessage())
            }
        }
    }
}
