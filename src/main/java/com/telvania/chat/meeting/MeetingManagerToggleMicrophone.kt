package com.telvania.chat.meeting

import com.telvania.chat.util.userMessage
import io.livekit.android.room.Room

internal suspend fun MeetingManager.toggleMicrophone(
    room: Room,
    enabled: Boolean,
) {
    runCatching { room.localParticipant.setMicrophoneEnabled(enabled) }
        .onSuccess { accepted ->
            if (accepted) {
                // The state changes only when the call reports the change was accepted.
                // muted is the inverse of the requested enabled flag.
                this@toggleMicrophone._state.value = this@toggleMicrophone._state.value.copy(muted = !enabled)
            } else {
                this@toggleMicrophone._state.value = this@toggleMicrophone._state.value.copy(error = "无法更改麦克风状态")
            }
        }
        .onFailure { error ->
            this@toggleMicrophone._state.value = this@toggleMicrophone._state.value.copy(error = error.userMessage())
        }
}
