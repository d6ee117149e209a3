/*
 * Holds one snapshot of voice playback, with defaults meaning nothing is playing.
 */
package com.telvania.chat.media

data class VoicePlaybackState(
    val messageId: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val buffering: Boolean = false,
    val error: String? = null
)
