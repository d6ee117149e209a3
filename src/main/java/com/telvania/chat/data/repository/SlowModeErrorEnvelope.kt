/*
 * Top-level wrapper nesting SlowModeErrorBody under error, null when absent.
 */
package com.telvania.chat.data.repository

internal data class SlowModeErrorEnvelope(
    val error: SlowModeErrorBody? = null,
)
