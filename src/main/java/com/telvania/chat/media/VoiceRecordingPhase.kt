/*
 * Three stages of voice recording: idle, recording and reviewing a take.
 */
package com.telvania.chat.media

enum class VoiceRecordingPhase {
    IDLE,
    RECORDING,
    REVIEW,
}
