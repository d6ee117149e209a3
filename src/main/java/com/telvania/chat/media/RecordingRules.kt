/*
 * Limits voice recordings to 1 to 60 seconds, clamps the visible timer and formats durations as
 * mm:ss.
 */
package com.telvania.chat.media

object RecordingRules {
    const val MIN_DURATION_MS = 1_000L
    const val MAX_DURATION_MS = 60_000L

    fun visibleElapsed(elapsedMs: Long): Long = elapsedMs.coerceIn(0L, MAX_DURATION_MS)
    fun displayTime(durationMs: Long): String {
        val seconds = durationMs.coerceAtLeast(0L) / 1_000L
        // 61_500 ms becomes 61 s, which shows as "01:01".
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }
    fun canSend(durationMs: Long): Boolean = durationMs in MIN_DURATION_MS..MAX_DURATION_MS
}
