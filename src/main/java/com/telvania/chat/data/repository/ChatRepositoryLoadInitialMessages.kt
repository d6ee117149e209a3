/*
 * Stores an initial message page only when the generation is current, skipping messages whose seq
 * is at or below localPrunedSeq.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.MessagePage
import com.telvania.chat.data.local.toEntity

internal suspend fun ChatRepository.loadInitialMessages(expectedGeneration: Long, conversationId: String, page: MessagePage) {
    if (!isCurrent(expectedGeneration)) return
    // A missing conversation or null localPrunedSeq yields 0; with prunedSeq 40, seq 40 is dropped
    // and seq 41 kept.
    val prunedSeq = dao.conversationNow(conversationId)?.localPrunedSeq ?: 0L
    page.items.filter { it.seq > prunedSeq }.forEach { dao.putRemoteMessage(it.toEntity()) }
}
