package com.telvania.chat.data.repository

import androidx.room.withTransaction
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageDeliveredSignal
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.ReliabilityDiagnostics
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.DeliveryAckEntity
import com.telvania.chat.data.local.MegaSyncStateEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.sync.MessageRules
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val database: AppDatabase,
    internal val dao: ChatDao,
    internal val store: TokenStore,
    private val realtime: RealtimeClient,
) : RealtimeListener {

    private val ackMutex = Mutex()

    private suspend fun syncLocked(
        conversationId: String,
        openedFrom: Long?,
        generation: Long,
    ) {
        val conversation = dao.conversationNow(conversationId)
        val oldestLocallyAvailableSeq = conversation?.localPrunedSeq ?: 0L
        val megaConversation = conversation?.deliveryMode == "MEGA"
        val state = dao.megaSyncStateNow(conversationId)
        val needsCatchUp = megaConversation ||
            state != null && state.syncedSeq < state.observedLatestSeq
        // Catch-up resumes from the stored syncedSeq; otherwise paging starts from openedFrom or
        // the local max seq. Either way it never starts below localPrunedSeq.
        val initialAfterSeq = if (needsCatchUp) maxOf(state?.syncedSeq ?: 0L, oldestLocallyAvailableSeq)
        else maxOf(openedFrom ?: MessageRules.nextAfterSeq(dao.maxSeq(conversationId)), oldestLocallyAvailableSeq)
        var after = initialAfterSeq
        val markableIds = mutableSetOf<String>()
        do {
            val response = api.sync(conversationId, after, 100)
            var nextAfter = response.items.maxOfOrNull { it.seq } ?: after
            // In MEGA mode the cursor follows the server's syncedSeq, so it can advance even on a
            // page with no items.
            if (megaConversation || response.deliveryMode == "MEGA") {
                response.syncedSeq?.let { nextAfter = it }
            }
            database.withTransaction {
                // A sync superseded by a newer generation writes nothing from this page, even if
                // the request already returned.
                if (!isCurrent(generation)) return@withTransaction
                response.items.forEach { dao.upsertMessage(it.toEntity(oldestLocallyAvailableSeq)) }
                if (response.items.isNotEmpty()) {
                    dao.pruneToLatest(conversationId, MessageRules.LOCAL_MESSAGE_LIMIT)
                    dao.pruneAttachmentReferences(conversationId, oldestLocallyAvailableSeq)
                    val oldestPruned = dao.oldestLocallyAvailableSeq(conversationId)
                    if (oldestPruned != null) {
                        dao.markLocallyPruned(conversationId, oldestLocallyAvailableSeq, oldestPruned)
                        if (needsCatchUp) {
                            dao.putMegaSyncState(
                                MegaSyncStateEntity(
                                    conversationId = conversationId,
                                    syncedSeq = maxOf(state?.syncedSeq ?: 0L, oldestLocallyAvailableSeq),
                                    observedLatestSeq = maxOf(state?.observedLatestSeq ?: 0L, oldestPruned),
                                    targetSeq = state?.targetSeq,
                                ),
                            )
                        }
                    }
                }
                response.items.map { it.id }.forEach(markableIds::add)
                if (needsCatchUp) {
                    // Both seqs only move forward: a stored syncedSeq of 500 and a page cursor of
                    // 300 keep 500.
                    dao.putMegaSyncState(
                        MegaSyncStateEntity(
                            conversationId = conversationId,
                            syncedSeq = maxOf(nextAfter, state?.syncedSeq ?: 0L),
                            observedLatestSeq = maxOf(response.latestSeq, state?.observedLatestSeq ?: 0L),
                            targetSeq = state?.targetSeq,
                        ),
                    )
                }
            }
            // Stops before acknowledging or paging further once a newer generation has started.
            if (!isCurrent(generation)) return
            acknowledgeDeliveries(conversationId, response.items)
            // Keep paging only while the cursor moves forward.
            val progressed = nextAfter > after
            after = nextAfter
        } while (response.hasMore && progressed)
    }

    private suspend fun acknowledgeDeliveries(conversationId: String, items: List<Message>) {
        val me = store.currentUser() ?: return
        // Group conversations are skipped; an unknown conversation (null type) is still
        // acknowledged.
        if (dao.conversationNow(conversationId)?.type.let { it != null && it != "DIRECT" }) return
        val now = System.currentTimeMillis()
        // Skips blank and "local_" ids and the user's own messages; duplicate ids are queued once.
        items.asSequence().map { it.id }.filter { it.isNotBlank() && !it.startsWith("local_") }
            .distinct().filter { id -> items.first { it.id == id }.sender.id != me.id }
            .forEach { id -> dao.putDeliveryAck(DeliveryAckEntity(id, now)) }
        flushDeliveryAcks()
    }

    /**
     * The lock keeps overlapping flushes from sending the same pending acks at once.
     */
    private suspend fun flushDeliveryAcks() = ackMutex.withLock {
        val pending = dao.pendingDeliveryAcks()
        ReliabilityDiagnostics.record("delivery_ack_flush", pendingDeliveryAcks = pending.size)
        for (ack in pending) {
            // The first send that returns false ends this pass; the remaining acks are not tried
            // until the next flush.
            if (!realtime.send(MessageDeliveredSignal(messageId = ack.messageId))) break
        }
    }

    override suspend fun syncEvents() = syncEvents(false)

    override suspend fun fullSync() = syncEvents(true)

}
