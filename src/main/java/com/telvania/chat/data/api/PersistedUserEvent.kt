/*
 * Stored user event whose payload stays an untyped Gson JSON tree.
 */
package com.telvania.chat.data.api

import com.google.gson.JsonElement

data class PersistedUserEvent(
    val id: String = "",
    val type: String = "",
    val data: JsonElement? = null,
    val createdAt: String = "",
)
