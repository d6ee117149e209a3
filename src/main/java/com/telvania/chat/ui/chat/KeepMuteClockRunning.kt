/*
 * Sets muteNow to the current time, then, if the mute end lies ahead, suspends until just past it
 * and updates muteNow once more.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.MutableLongState
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun keepMuteClockRunning(mutedUntil: String?, muteNow: MutableLongState) {
    muteNow.longValue = System.currentTimeMillis()
    val delayMillis = mutedUntil?.let {
        runCatching { Instant.parse(it).toEpochMilli() - muteNow.longValue }.getOrNull()
    }
    // A missing, malformed or past mute end means no wait and no second update.
    if (delayMillis != null && delayMillis >= 0) {
        // Refresh the clock just after the mute has ended
        delay(delayMillis + 50)
        muteNow.longValue = System.currentTimeMillis()
    }
}
