/*
 * Pairs a recorded audio file with its duration in milliseconds.
 */
package com.telvania.chat.media

import java.io.File

data class VoiceDraft(val file: File, val durationMs: Long)
