/*
 * Runs dao.clearMessages for id first, then persistConversation with the supplied cleared
 * conversation.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Conversation

internal suspend fun ChatRepository.clearConversation(id: String, cleared: Conversation) {
    dao.clearMessages(id)
    persistConversation(cleared)
}
