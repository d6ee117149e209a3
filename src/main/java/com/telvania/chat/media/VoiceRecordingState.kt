/*
 * Immutable snapshot of recorder phase, elapsed time, draft, preview playback and error.
 */
package com.telvania.chat.media

data class VoiceRecordingState(
    val phase: VoiceRecordingPhase = VoiceRecordingPhase.IDLE,
    val elapsedMs: Long = 0L,
    val draft: VoiceDraft? = null,
    val previewPlaying: Boolean = false,
    val error: String? = null,
)
