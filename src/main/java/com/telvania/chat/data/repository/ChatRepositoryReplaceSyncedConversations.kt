/*
 * Stores a snapshot as the conversation list only when isCurrent accepts the generation, leaving
 * event sync state untouched.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.toEntity

suspend fun ChatRepository.replaceSyncedConversations(
    generation: Long,
    snapshot: List<Conversation>
) {
    if (isCurrent(generation)) dao.replaceConversations(snapshot.map { it.toEntity() })
}
