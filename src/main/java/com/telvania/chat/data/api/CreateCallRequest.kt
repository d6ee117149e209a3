/*
 * Pairs a required conversation id with a required call type string.
 */
package com.telvania.chat.data.api

data class CreateCallRequest(
    val conversationId: String,
    val type: String,
)
