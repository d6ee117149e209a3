/*
 * Overwrites the stored conversations with the fetched items only when isCurrent accepts the
 * generation.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.toEntity

suspend fun ChatRepository.refreshConversations(generation: Long, items: List<Conversation>) {
    if (isCurrent(generation)) dao.replaceConversations(items.map { it.toEntity() })
}
