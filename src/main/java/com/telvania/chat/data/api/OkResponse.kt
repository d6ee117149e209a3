package com.telvania.chat.data.api

/**
 * Response carrying a single ok flag that defaults to false.
 */
data class OkResponse(
    val ok: Boolean = false,
)
