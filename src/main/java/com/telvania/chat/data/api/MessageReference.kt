/*
 * Summarizes another message by id, seq and sender; type defaults to TEXT, while text and
 * revokedAt stay null unless given.
 */
package com.telvania.chat.data.api

data class MessageReference(
    val id: String = "",
    val seq: Long = 0,
    val sender: PublicUser = PublicUser(),
    val type: String = "TEXT",
    val text: String? = null,
    val revokedAt: String? = null,
    val sourceHidden: Boolean = false,
)
