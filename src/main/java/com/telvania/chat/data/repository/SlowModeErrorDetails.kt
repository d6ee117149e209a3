/*
 * Carries only nextMessageAt as a string, null when the value is absent.
 */
package com.telvania.chat.data.repository

internal data class SlowModeErrorDetails(
    val nextMessageAt: String? = null,
)
