package com.telvania.chat.data.repository

/**
 * The default gives a no-argument constructor and an empty id when the field is absent.
 */
private data class MessagePinUpdatedPayload(val conversationId: String = "")
