/*
 * Carries only the id of a deleted conversation, defaulting to empty.
 */
package com.telvania.chat.data.api

data class ConversationDeletedEvent(
    val conversationId: String = "",
)
