/*
 * Clears event sync state, then stores the snapshot as the conversation list, only when isCurrent
 * accepts the generation.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.toEntity

suspend fun ChatRepository.clearAndReplaceSyncedConversations(
    generation: Long,
    snapshot: List<Conversation>
) {
    if (!isCurrent(generation)) return
    dao.clearEventSync()
    dao.replaceConversations(snapshot.map { it.toEntity() })
}
