/*
 * Persists a conversation changed by an event only when isCurrent accepts the generation.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Conversation

suspend fun ChatRepository.refreshConversationAfterEvent(generation: Long, conversation: Conversation) {
    if (isCurrent(generation)) persistConversation(conversation)
}
