package com.telvania.chat.data.repository

import androidx.room.withTransaction
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.ReliabilityDiagnostics
import com.telvania.chat.data.api.WsEnvelope
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// syncEvents runs one event-sync pass under the event mutex: an optional full conversation
// refresh, the paged event fetch with cursor checks, the reset handling, and the receipt and
// outbox counts.
@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val database: AppDatabase,
    internal val dao: ChatDao
) : RealtimeListener {
    private val eventMutex = Mutex()
    private val realtimeGeneration = AtomicLong(0)

    private suspend fun syncEvents(forceFullSync: Boolean) {
        val operation = beginEventSync()
        try {
            // The generation is read before waiting on the mutex, so a pass queued behind a newer
            // realtime generation returns without writing anything.
            val generation = realtimeGeneration.get()
            eventMutex.withLock {
                if (!isCurrent(generation)) return
                if (forceFullSync) {
                    val baseline = api.conversations().items
                    database.withTransaction { saveFullSyncConversations(generation, baseline) }
                    baseline.forEach { syncConversationAtGeneration(it.id, expectedGeneration = generation) }
                    if (!isCurrent(generation)) return
                    ReliabilityDiagnostics.record("full_sync", generation)
                }
                var cursor = dao.eventCursor()?.afterId
                var resetHandled = false
                while (true) {
                    val page = api.events(cursor, 100)
                    if (!isCurrent(generation)) return
                    if (page.resetRequired) {
                        // A second reset within one pass throws instead of restarting again.
                        if (resetHandled) throw IOException("事件重置响应重复")
                        val baseline = api.conversations().items
                        if (!isCurrent(generation)) return
                        database.withTransaction { saveResetConversations(generation, baseline) }
                        // A conversation that fails to load does not stop the reset; cancellation does.
                        baseline.forEach {
                            try {
                                loadInitialMessages(it.id, expectedGeneration = generation)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (ignored: Exception) {
                            }
                        }
                        resetHandled = true
                        // After a reset the fetch starts again from the beginning.
                        cursor = null
                        continue
                    }
                    // No cursor compares as zero.
                    val previousCursor = cursor?.let(::numericEventCursor) ?: BigInteger.ZERO
                    // The result is discarded; this runs the cursor check on every item id before
                    // any envelope is applied.
                    page.items.forEach { numericEventCursor(it.id) }
                    val responseCursor = page.nextAfterId.takeIf { it.isNotEmpty() }
                    if (page.hasMore && responseCursor == null) throw IOException("事件游标为空或不是数值")
                    // When the server gives no cursor, the last item id is used. An empty final
                    // page keeps the previous cursor.
                    val nextCursor = responseCursor ?: page.items.lastOrNull()?.id
                    val parsedCursor = nextCursor?.let(::numericEventCursor)
                    if (parsedCursor != null && parsedCursor < previousCursor) throw IOException("事件游标倒退")
                    // While more pages remain, the cursor must strictly advance or the same page
                    // would be fetched forever. Example: previous 120, next 120 with hasMore
                    // throws. On the final page an equal cursor is allowed.
                    if (page.hasMore && (parsedCursor == null || parsedCursor <= previousCursor)) {
                        throw IOException("事件游标未严格前进")
                    }
                    page.items.forEach { processEnvelope(WsEnvelope(it.type, it.id, it.data), generation) }
                    // This is checked after applying events, so a stale pass never moves the saved
                    // cursor.
                    if (!isCurrent(generation)) return
                    (nextCursor ?: cursor)?.let {
                        database.withTransaction { saveEventCursor(generation, it) }
                    }
                    cursor = nextCursor ?: cursor
                    if (!page.hasMore) {
                        if (!isCurrent(generation)) return
                        dao.pruneEventReceipts()
                        break
                    }
                }
                val pendingOutbox = dao.pendingOutbox()
                val pendingDeliveryAcks = dao.pendingDeliveryAcks()
                ReliabilityDiagnostics.record(
                    "event_sync", generation, cursor,
                    outboxCount = pendingOutbox.size, deliveryAckCount = pendingDeliveryAcks.size
                )
            }
        } finally {
            // This runs on every early return and on exceptions.
            endEventSync(operation)
        }
    }

}
