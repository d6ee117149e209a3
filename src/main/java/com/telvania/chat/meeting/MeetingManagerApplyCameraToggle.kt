/*
 * Turns the local camera on or off through the room's local participant and, on success, records
 * the choice in the meeting state and refreshes media.
 */
package com.telvania.chat.meeting

import com.telvania.chat.util.userMessage
import io.livekit.android.room.Room

internal suspend fun MeetingManager.applyCameraToggle(room: Room, enabled: Boolean) {
    // Failure or a false result leaves cameraEnabled unchanged and sets error.
    runCatching { room.localParticipant.setCameraEnabled(enabled) }
        .onSuccess { actual ->
            if (actual) {
                // Stored before the state update so cameraBeforeBackground matches the value now
                // published.
                cameraBeforeBackground = enabled
                _state.value = _state.value.copy(cameraEnabled = enabled)
                refreshMedia()
            } else {
                _state.value =
                    _state.value.copy(error = "无法更改摄像头状态")
            }
        }
        .onFailure { e ->
            _state.value =
                _state.value.copy(error = e.userMessage())
        }
}
