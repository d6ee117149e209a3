/*
 * Holds an error code and optional details, both null when absent.
 */
package com.telvania.chat.data.repository

internal data class SlowModeErrorBody(
    val code: String? = null,
    val details: SlowModeErrorDetails? = null,
)
