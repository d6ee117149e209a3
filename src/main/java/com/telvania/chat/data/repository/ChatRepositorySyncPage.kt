/*
 * Writes one fetched sync page into local storage only when isCurrent accepts the generation.
 * Messages not already in queuedIds by client id and above the pruned seq are stored and added to
 * queuedIds, so later pages skip them. Mega-mode state is updated when mega mode applies, and the
 * last seq is always updated afterwards.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.SyncResponse
import com.telvania.chat.data.local.ConversationEntity
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.sync.MessageRules
import kotlin.math.max

suspend fun ChatRepository.syncLocked(
    generation: Long,
    conversationId: String,
    queuedIds: MutableSet<String>,
    response: SyncResponse,
    usedMegaCursor: Boolean,
    requestedCursor: Long,
    requestedObservedLatestSeq: Long,
    conversation: ConversationEntity?
) {
    if (!isCurrent(generation)) return
    // A missing conversation row means nothing was pruned, so the floor is 0.
    val prunedSeq = dao.conversationNow(conversationId)?.localPrunedSeq ?: 0L
    // Skip messages already seen by client id and those at or below the locally pruned sequence
    val fresh = MessageRules.deduplicateByClientId(queuedIds, response.items) { it.clientMsgId }
        .filter { it.seq > prunedSeq }
    fresh.forEach { message ->
        queuedIds += message.clientMsgId
        dao.putRemoteMessage(message.toEntity())
    }
    if (usedMegaCursor || response.deliveryMode == "MEGA") {
        // For example, with no reported observed seq, a requested 40 and a page last seq of 55, 55
        // is stored.
        val observed = response.observedLatestSeq
            ?: max(requestedObservedLatestSeq, response.conversationLastSeq)
        val sample = response.sampleVersion ?: conversation?.sampleVersion ?: 1L
        dao.updateMegaSyncState(
            conversationId,
            requestedCursor,
            observed,
            sample
        )
    }
    dao.updateLastSeq(conversationId, response.conversationLastSeq)
}
