/*
 * Gson payload for an expired message; missing JSON fields keep these defaults.
 */
package com.telvania.chat.data.repository

internal data class MessageExpiredPayload(
    val conversationId: String = "",
    val messageId: String = "",
    val seq: Long = 0
)
