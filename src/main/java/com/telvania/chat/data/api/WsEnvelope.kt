/*
 * Holds one incoming event: a type tag, optional event id and an untyped JSON payload.
 */
package com.telvania.chat.data.api

import com.google.gson.JsonElement

data class WsEnvelope(
    val type: String = "",
    val eventId: String? = null,
    val data: JsonElement? = null,
)
