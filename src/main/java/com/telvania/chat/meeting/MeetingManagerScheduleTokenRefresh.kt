/*
 * Waits for the delay computed from the token expiry, then refreshes the credentials and
 * reconnects. It stops if a newer generation exists or the manager is closing.
 */
package com.telvania.chat.meeting

import com.telvania.chat.util.userMessage

import kotlinx.coroutines.delay

internal suspend fun MeetingManager.scheduleTokenRefresh(expiresAt: String, expectedGeneration: Long) {
    delay(MeetingStateMachine.refreshDelayMillis(expiresAt))
    if (expectedGeneration != generation || closing) return
    try {
        refreshAndReconnect(expectedGeneration)
    } catch (error: Exception) {
        // A failure from an outdated generation is not reported.
        if (expectedGeneration != generation) return
        _state.value = _state.value.copy(error = "会议凭据刷新失败：${error.userMessage()}")
    }
}
