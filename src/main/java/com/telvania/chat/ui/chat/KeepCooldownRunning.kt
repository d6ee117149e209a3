/*
 * Stamps the shared clock with the current time, then sleeps until the cooldown expires and stamps
 * it again so anything reading cooldownNow sees the cooldown as over.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.MutableLongState
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun keepCooldownRunning(nextMessageAt: String?, cooldownNow: MutableLongState) {
    cooldownNow.longValue = System.currentTimeMillis()
    val delayMillis = nextMessageAt?.let {
        runCatching { Instant.parse(it).toEpochMilli() - cooldownNow.longValue }.getOrNull()
    }
    // Null, unparsable or already passed times skip the wait; a time 3000 ms ahead waits 3050 ms.
    if (delayMillis != null && delayMillis >= 0) {
        // Refresh the clock just after the cooldown has ended
        delay(delayMillis + 50)
        cooldownNow.longValue = System.currentTimeMillis()
    }
}
