package com.telvania.chat.data.local

/**
 * Bytes of attachments stored for one conversation's messages.
 */
data class ConversationStorageUsage(
    val conversationId: String,
    val bytes: Long,
)
