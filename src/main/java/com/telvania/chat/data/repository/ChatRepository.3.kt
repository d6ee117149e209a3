package com.telvania.chat.data.repository

import androidx.room.withTransaction
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.TypingSignal
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository(
    private val api: ApiService,
    private val database: AppDatabase,
    private val dao: ChatDao,
    private val realtime: RealtimeClient,
    private val calls: CallManager,
    private val clientConfig: ClientConfigManager,
    private val scope: CoroutineScope,
) : RealtimeListener {
    private val syncMutex = Mutex()
    /**
     * Operations capture this value when they start and skip their database writes if it has
     * changed by the time they would write.
     */
    private val realtimeGeneration = AtomicLong(0)

    override fun onRealtimeReady() {
        // Launched on scope so the callback returns without waiting for the catch-up work.
        scope.launch {
            flushDeliveryAcks()
            // Another outbox pass is scheduled only when drainOutbox returns true.
            if (drainOutbox()) scheduleOutbox()
            calls.resyncActiveCall()
            clientConfig.refresh()
        }
    }

    fun sendTyping(conversationId: String, typing: Boolean): Boolean =
        realtime.send(TypingSignal(conversationId = conversationId, typing = typing))

    private fun isCurrent(generation: Long): Boolean = realtimeGeneration.get() == generation

    suspend fun refreshConversations(): List<Conversation> =
        refreshConversations(realtimeGeneration.get())

    internal suspend fun refreshConversations(expectedGeneration: Long): List<Conversation> {
        val items = api.conversations().items
        database.withTransaction {
            // The check runs inside the transaction, so a result fetched under an older generation
            // is never written. The fetched items are still returned.
            if (!isCurrent(expectedGeneration)) return@withTransaction
            dao.upsertConversations(items.map { it.toEntity(updatedAt = Instant.now().toString()) })
        }
        return items
    }

    suspend fun loadInitialMessages(conversationId: String) {
        loadInitialMessages(conversationId, realtimeGeneration.get())
    }

    private suspend fun loadInitialMessages(conversationId: String, expectedGeneration: Long) {
        if (!isCurrent(expectedGeneration)) return
        val operation = beginConversationSync(conversationId)
        try {
        // Drop expired messages before loading the first page.
        dao.deleteExpiredMessages(Instant.now().toString())
        val page = api.messages(conversationId, null, 30)
        database.withTransaction {
            if (!isCurrent(expectedGeneration)) return@withTransaction
            val maxSeq = dao.latestMessageSeq(conversationId) ?: 0L
            // Only messages newer than the local maximum are stored. With a local max seq of 40
            // and a page of 21..50, only 41..50 are written. An empty table counts as 0.
            dao.upsertMessages(page.items.filter { it.seq > maxSeq }.map { it.toEntity() })
        }
        // Acknowledgements are sent even if the write above was skipped.
        acknowledgeDeliveries(conversationId, page.items)
        syncConversationAtGeneration(conversationId, expectedGeneration = expectedGeneration)
        } finally {
            endConversationSync(operation)
        }
    }

    suspend fun loadOlder(conversationId: String, beforeSeq: Long): Boolean =
        loadOlder(conversationId, beforeSeq, realtimeGeneration.get())

    private suspend fun loadOlder(
        conversationId: String,
        beforeSeq: Long,
        expectedGeneration: Long,
    ): Boolean {
        val page = api.messages(conversationId, beforeSeq, 30)
        database.withTransaction {
            if (!isCurrent(expectedGeneration)) return@withTransaction
            // Unlike the initial load, every item is upserted, with no seq filter.
            dao.upsertMessages(page.items.map { it.toEntity() })
        }
        acknowledgeDeliveries(conversationId, page.items)
        return page.hasMore
    }

    suspend fun syncConversation(conversationId: String, afterSeq: Long? = null) {
        syncConversationAtGeneration(conversationId, afterSeq, realtimeGeneration.get())
    }

    private suspend fun syncConversationAtGeneration(
        conversationId: String,
        afterSeq: Long? = null,
        expectedGeneration: Long,
    ) {
        val operation = beginConversationSync(conversationId)
        try {
            syncMutex.withLock {
                // Checked again after taking the lock, because the generation can change while
                // waiting for it.
                if (!isCurrent(expectedGeneration)) return@withLock
                syncLocked(conversationId, afterSeq, expectedGeneration)
            }
        } finally {
            endConversationSync(operation)
        }
    }
}
