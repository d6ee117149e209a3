/*
 * Gson payload naming a conversation; a missing field defaults to empty.
 */
package com.telvania.chat.data.repository

internal data class MessagePinUpdatedPayload(val conversationId: String = "")
