/*
 * Forwards deletion by id to dao.deleteConversationLocally and does nothing else.
 */
package com.telvania.chat.data.repository

internal suspend fun ChatRepository.deleteConversation(id: String) {
    dao.deleteConversationLocally(id)
}
