/*
 * Immutable snapshot of a local recording, with defaults describing an idle session; it counts as
 * active in any phase except IDLE.
 */
package com.telvania.chat.meeting

data class LocalRecordingState(
    val phase: LocalRecordingPhase = LocalRecordingPhase.IDLE,
    val fileName: String? = null,
    val sizeBytes: Long = 0,
    val remainingBytes: Long = 0,
    val startedAt: Long? = null,
    val error: String? = null,
    val notice: String? = null,
) {
    val active: Boolean
        get() = phase != LocalRecordingPhase.IDLE
}
