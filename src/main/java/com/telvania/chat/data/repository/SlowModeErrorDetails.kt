package com.telvania.chat.data.repository

/**
 * nextMessageAt is kept as a raw string and is null when absent.
 */
private data class SlowModeErrorDetails(
    val nextMessageAt: String? = null,
)
