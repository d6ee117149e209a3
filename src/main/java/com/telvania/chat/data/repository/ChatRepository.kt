/*
 * Keeps the local Room copy of conversations and messages in step with the server, and carries out
 * the chat actions the screens ask for. Server reads come through ApiService and are written back
 * inside database transactions. The realtime client calls back into this class as its listener,
 * and each envelope, whether it arrives live or is paged in from the events endpoint, goes through
 * processEnvelope and fans out to the SharedFlows, notifications and CallManager. Outgoing
 * messages are first stored as QUEUED rows with a local_ id, and deliver then sends them, either
 * at once or from the outbox worker. A realtime generation counter, bumped when realtime stops,
 * lets async steps discard work started under an older connection.
 */
package com.telvania.chat.data.repository

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.AnnouncementRequest
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.AutoDeleteRequest
import com.telvania.chat.data.api.CallAnswerEvent
import com.telvania.chat.data.api.CallErrorEvent
import com.telvania.chat.data.api.CallEvent
import com.telvania.chat.data.api.CallIceEvent
import com.telvania.chat.data.api.CallOfferEvent
import com.telvania.chat.data.api.ClearConversationRequest
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationPreferencesRequest
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.CreateConversationReportRequest
import com.telvania.chat.data.api.CreateGroupRequest
import com.telvania.chat.data.api.CreateRedPacketRequest
import com.telvania.chat.data.api.EditMessageRequest
import com.telvania.chat.data.api.ForwardMessageRequest
import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.GroupInviteLink
import com.telvania.chat.data.api.GroupInvitePreview
import com.telvania.chat.data.api.GroupJoinApplyResponse
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupMemberJoinedEvent
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.HandleAbuseCaseRequest
import com.telvania.chat.data.api.HandleReportRequest
import com.telvania.chat.data.api.HotspotListResponse
import com.telvania.chat.data.api.InviteMembersRequest
import com.telvania.chat.data.api.MemberRoleRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageDeliveredAckEvent
import com.telvania.chat.data.api.MessageDeliveredSignal
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.api.MessageReader
import com.telvania.chat.data.api.MomentChangedEvent
import com.telvania.chat.data.api.MuteMemberRequest
import com.telvania.chat.data.api.PrivacySettings
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.ReactionRequest
import com.telvania.chat.data.api.ReadEvent
import com.telvania.chat.data.api.ReadRequest
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.RedPacketClaimResult
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.data.api.ReliabilityDiagnostics
import com.telvania.chat.data.api.ReportMessageRequest
import com.telvania.chat.data.api.SendMessageRequest
import com.telvania.chat.data.api.TypingEvent
import com.telvania.chat.data.api.TypingSignal
import com.telvania.chat.data.api.UpdateGroupPolicyRequest
import com.telvania.chat.data.api.UpdateGroupTitleRequest
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.data.api.WalletChangedEvent
import com.telvania.chat.data.api.WsEnvelope
import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.DeliveryAckEntity
import com.telvania.chat.data.local.MegaSyncStateEntity
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.local.toReference
import com.telvania.chat.data.sync.MentionRules
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.data.sync.OutboxWorker
import com.telvania.chat.media.AudioRules
import com.telvania.chat.media.RecordingRules
import com.telvania.chat.util.NotificationHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Turns a stored attachment path into a URL. Null stays null, and absolute http or https URLs pass
 * through unchanged. Any other path is appended to the currently selected API base, with a leading
 * slash added when it is missing, so "files/a" and "/files/a" both end up as base + "/files/a".
 */
fun attachmentUrl(path: String?): String? {
    if (path == null) return null
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = ApiEndpointSelector.shared.currentBaseUrl()
    return base + if (path.startsWith("/")) path else "/$path"
}

/**
 * As a Hilt singleton, its mutexes, its sync-status bookkeeping and its generation counter are
 * shared by every caller that injects it.
 */
@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val api: ApiService,
    private val database: AppDatabase,
    internal val dao: ChatDao,
    internal val store: TokenStore,
    private val workManager: WorkManager,
    private val realtime: RealtimeClient,
    private val notifications: NotificationHelper,
    private val session: SessionRepository,
    private val calls: CallManager,
    private val attachmentReader: AttachmentReader,
    private val clientConfig: ClientConfigManager,
    internal val gson: Gson,
) : RealtimeListener {
    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes. sendAttachment applies it to attachments that skip
         * compression, and deliver applies it to every upload.
         */
        const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024
        /**
         * report() accepts only these category codes and rejects any other value before making a
         * network call.
         */
        private val REPORT_CATEGORIES = setOf("SPAM", "ABUSE", "ILLEGAL", "PRIVACY", "OTHER")
    }

    /**
     * SupervisorJob means a failing launched job, such as an immediate delivery, a gap fetch or an
     * event handler, does not cancel its siblings or the scope. The IO dispatcher suits this work
     * because every job does database or network I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mediaCompressor = MediaAttachmentCompressor(context)
    /**
     * One lock is shared by all conversations, so only one syncLocked pass runs at any moment. Its
     * start cursor is computed from local state that a concurrent pass could otherwise change
     * underneath it.
     */
    private val syncMutex = Mutex()
    /**
     * Serializes live event handling, paged event sync and conversation-list refreshes. Code
     * holding this lock may take syncMutex inside it: full sync and reset both sync conversations
     * while holding it.
     */
    private val eventMutex = Mutex()
    /**
     * Prevents two flushes from walking the same pending ack rows at the same time.
     */
    private val ackMutex = Mutex()
    /**
     * All event flows have no replay, and their producers use tryEmit. An event is therefore lost
     * if no collector is subscribed at that moment, or if the extra buffer is full because a
     * collector is slow.
     */
    private val _invitationEvents = MutableSharedFlow<GroupInvitation>(extraBufferCapacity = 8)
    val invitationEvents: SharedFlow<GroupInvitation> = _invitationEvents
    private val _joinRequestEvents = MutableSharedFlow<GroupJoinRequest>(extraBufferCapacity = 32)
    val joinRequestEvents: SharedFlow<GroupJoinRequest> = _joinRequestEvents
    private val _memberJoinedEvents = MutableSharedFlow<GroupMemberJoinedEvent>(extraBufferCapacity = 32)
    val memberJoinedEvents: SharedFlow<GroupMemberJoinedEvent> = _memberJoinedEvents
    private val _momentEvents = MutableSharedFlow<MomentChangedEvent>(extraBufferCapacity = 64)
    val momentEvents: SharedFlow<MomentChangedEvent> = _momentEvents
    private val _walletEvents = MutableSharedFlow<WalletChangedEvent>(extraBufferCapacity = 64)
    val walletEvents: SharedFlow<WalletChangedEvent> = _walletEvents
    private val _contactEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val contactEvents: SharedFlow<Unit> = _contactEvents
    private val _privacyEvents = MutableSharedFlow<PrivacySettings>(extraBufferCapacity = 16)
    val privacyEvents: SharedFlow<PrivacySettings> = _privacyEvents
    private val _blockEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val blockEvents: SharedFlow<Unit> = _blockEvents
    private val _typingEvents = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 64)
    val typingEvents: SharedFlow<TypingEvent> = _typingEvents
    private val _typingResets = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val typingResets: SharedFlow<Unit> = _typingResets
    private val _redPacketEvents = MutableSharedFlow<RedPacket>(extraBufferCapacity = 32)
    val redPacketEvents: SharedFlow<RedPacket> = _redPacketEvents
    private val _pinRefreshEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val pinRefreshEvents: SharedFlow<String> = _pinRefreshEvents
    private val _hotspotRefreshEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val hotspotRefreshEvents: SharedFlow<String> = _hotspotRefreshEvents
    private val _reportEvents = MutableSharedFlow<ConversationReport>(extraBufferCapacity = 32)
    val reportEvents: SharedFlow<ConversationReport> = _reportEvents
    private val _abuseCaseEvents = MutableSharedFlow<AbuseCase>(extraBufferCapacity = 32)
    val abuseCaseEvents: SharedFlow<AbuseCase> = _abuseCaseEvents
    private val _slowModeEvents = MutableSharedFlow<SlowModeEvent>(extraBufferCapacity = 16)
    val slowModeEvents: SharedFlow<SlowModeEvent> = _slowModeEvents
    private val _noticeEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val noticeEvents: SharedFlow<Unit> = _noticeEvents
    /**
     * Holds the ids of conversations with at least one running sync. The value is derived from
     * conversationSyncOperations, so two overlapping syncs of the same conversation keep it marked
     * until both have ended.
     */
    private val _syncingConversations = MutableStateFlow<Set<String>>(emptySet())
    private val syncingConversations = _syncingConversations.asStateFlow()
    private val _eventSyncing = MutableStateFlow(false)
    private val eventSyncing = _eventSyncing.asStateFlow()
    private val syncStatusLock = Any()
    /**
     * Maps each operation id to its conversation id. It is guarded by syncStatusLock. Keying by
     * operation rather than by conversation lets the first sync to finish leave a second one still
     * marked.
     */
    private val conversationSyncOperations = mutableMapOf<Long, String>()
    /**
     * Holds the ids of running event-sync passes. eventSyncing stays true while this set is
     * non-empty.
     */
    private val eventSyncOperations = linkedSetOf<Long>()
    /**
     * One counter feeds both maps, so every operation id is unique across both kinds of sync.
     */
    private val syncOperationIds = AtomicLong()
    /**
     * onRealtimeStopped is the only code here that increments it. Async work captures the value
     * when it starts and checks isCurrent before writing, so results begun under an earlier
     * generation are dropped.
     */
    private val realtimeGeneration = AtomicLong()
    /**
     * Volatile because the UI sets it while IO coroutines read it in processEnvelope. It is
     * cleared when realtime stops and when the open conversation is deleted or left.
     */
    @Volatile internal var activeConversation: String? = null
    /**
     * Handle to the startup job in init. That job runs on the IO scope, so the constructor returns
     * before recovery has finished.
     */
    internal val initialization: Job

    init {
        // Re-queue outbox rows left from an earlier run before scheduling the outbox.
        initialization = scope.launch {
            dao.recoverOutbox()
            // Purge messages whose expiry time has already passed.
            dao.deleteExpiredMessages(Instant.now().toString())
            // Scheduling comes after recovery and the purge, so the worker it enqueues starts from
            // the re-queued rows.
            scheduleOutbox()
        }
    }

    /**
     * These four are direct pass-throughs to DAO queries. messages returns rows newest first.
     */
    fun conversations() = dao.conversations()
    fun conversation(id: String) = dao.conversation(id)
    fun megaSyncState(id: String) = dao.megaSyncState(id)
    fun messages(id: String) = dao.messagesNewestFirst(id)
    /**
     * Notices are fetched from the server on every call and are not cached.
     */
    suspend fun notices() = api.notices().items

    /**
     * Registers this repository as the realtime listener. onRealtimeReady, onEvent and the other
     * callbacks below fire only after this call.
     */
    fun startRealtime() {
        realtime.start(this)
    }

    fun setActiveConversation(id: String?) {
        activeConversation = id
    }

    /**
     * Combines the per-conversation and event sync states through messageSyncingPredicate.
     * distinctUntilChanged suppresses emissions when other conversations start or stop syncing but
     * the result for this one stays the same.
     */
    fun messageSyncing(conversationId: String): Flow<Boolean> =
        combine(syncingConversations, eventSyncing) { conversations, events ->
            messageSyncingPredicate(conversationId, conversations, events)
        }
            .distinctUntilChanged()

    /**
     * The id is taken atomically outside the lock and recorded inside it. Each call must be paired
     * with endConversationSync in a finally block, or the conversation stays marked until realtime
     * stops. Example: operations 5 and 6 both map to "a"; ending 5 still leaves {"a"}.
     */
    private fun beginConversationSync(conversationId: String): Long {
        val operation = syncOperationIds.incrementAndGet()
        synchronized(syncStatusLock) {
            conversationSyncOperations[operation] = conversationId
            _syncingConversations.value = conversationSyncOperations.values.toSet()
        }
        return operation
    }

    /**
     * Removing an id that onRealtimeStopped has already cleared is a no-op.
     */
    private fun endConversationSync(operation: Long) {
        synchronized(syncStatusLock) {
            conversationSyncOperations.remove(operation)
            _syncingConversations.value = conversationSyncOperations.values.toSet()
        }
    }

    /**
     * Works like beginConversationSync, except that any running pass makes eventSyncing true.
     */
    private fun beginEventSync(): Long {
        val operation = syncOperationIds.incrementAndGet()
        synchronized(syncStatusLock) {
            eventSyncOperations += operation
            _eventSyncing.value = true
        }
        return operation
    }

    private fun endEventSync(operation: Long) {
        synchronized(syncStatusLock) {
            eventSyncOperations -= operation
            _eventSyncing.value = eventSyncOperations.isNotEmpty()
        }
    }

    /**
     * The generation is bumped first, so every in-flight sync, delivery and event handler sees
     * isCurrent as false at its next check. The bookkeeping is then wiped. Late
     * endConversationSync or endEventSync calls from that older work remove ids that no longer
     * exist and change nothing.
     */
    override fun onRealtimeStopped() {
        realtimeGeneration.incrementAndGet()
        activeConversation = null
        synchronized(syncStatusLock) {
            conversationSyncOperations.clear()
            eventSyncOperations.clear()
            _syncingConversations.value = emptySet()
            _eventSyncing.value = false
        }
        clearTransientRealtimeState()
    }

    /**
     * Unlike a stop, a disconnect leaves the generation unchanged, so in-flight syncs continue and
     * their results are kept. Only the typing state is reset.
     */
    override fun onRealtimeDisconnected() {
        clearTransientRealtimeState()
    }

    /**
     * Typing states received before the connection dropped cannot be ended by later events, so
     * collectors of typingResets get a signal to discard them.
     */
    private fun clearTransientRealtimeState() {
        _typingResets.tryEmit(Unit)
    }

    /**
     * Steps run in order inside one job. Pending acks go out first, then the outbox is drained.
     * The worker is re-enqueued when any delivery hit a network error. Calls are resynced and the
     * client config refreshed last. An exception in one step skips the steps after it.
     */
    override fun onRealtimeReady() {
        scope.launch {
            flushDeliveryAcks()
            if (drainOutbox()) scheduleOutbox()
            calls.resyncActiveCall()
            clientConfig.refresh()
        }
    }

    /**
     * Returns the realtime client's send result directly. Nothing is queued here if the send
     * fails.
     */
    fun sendTyping(conversationId: String, typing: Boolean): Boolean =
        realtime.send(TypingSignal(conversationId = conversationId, typing = typing))

    internal fun isCurrent(generation: Long): Boolean = realtimeGeneration.get() == generation

    /**
     * Captures the current generation, so a stop during the fetch lets the write step see that its
     * data is stale.
     */
    suspend fun refreshConversations(): List<Conversation> =
        refreshConversations(realtimeGeneration.get())

    /**
     * The network fetch happens while eventMutex is held, so event processing waits for it. The
     * overload that takes items does the write inside a transaction and receives the expected
     * generation.
     */
    internal suspend fun refreshConversations(expectedGeneration: Long): List<Conversation> = eventMutex.withLock {
        val items = api.conversations().items
        database.withTransaction {
            refreshConversations(expectedGeneration, items)
        }
        items
    }

    suspend fun loadInitialMessages(conversationId: String) {
        loadInitialMessages(conversationId, realtimeGeneration.get())
    }

    private suspend fun loadInitialMessages(conversationId: String, expectedGeneration: Long) {
        // A stale generation returns before the sync marker is set, so nothing is shown as syncing
        // for dropped work.
        if (!isCurrent(expectedGeneration)) return
        val operation = beginConversationSync(conversationId)
        try {
        // Drop expired messages before loading the first page.
        dao.deleteExpiredMessages(Instant.now().toString())
        // A null before-cursor requests the newest 30 messages.
        val page = api.messages(conversationId, null, 30)
        database.withTransaction { loadInitialMessages(expectedGeneration, conversationId, page) }
        acknowledgeDeliveries(conversationId, page.items)
        // The forward sync adds its own operation id for the same conversation while this one is
        // still open, so the conversation stays marked without a gap between the two steps.
        syncConversationAtGeneration(conversationId, expectedGeneration = expectedGeneration)
        } finally {
            endConversationSync(operation)
        }
    }

    suspend fun loadOlder(conversationId: String, beforeSeq: Long): Boolean =
        loadOlder(conversationId, beforeSeq, realtimeGeneration.get())

    /**
     * Unlike loadInitialMessages, this neither sets a sync marker nor checks the generation before
     * the fetch. The caller uses the returned hasMore to decide whether to page further back.
     */
    private suspend fun loadOlder(
        conversationId: String,
        beforeSeq: Long,
        expectedGeneration: Long,
    ): Boolean {
        val page = api.messages(conversationId, beforeSeq, 30)
        database.withTransaction { loadOlder(expectedGeneration, page) }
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
        // The marker is set before waiting on syncMutex, so the conversation shows as syncing
        // while it is queued. The generation is checked again after the lock is acquired, because
        // a stop can happen during the wait.
        val operation = beginConversationSync(conversationId)
        try {
            syncMutex.withLock {
                if (!isCurrent(expectedGeneration)) return@withLock
                syncLocked(conversationId, afterSeq, expectedGeneration)
            }
        } finally {
            endConversationSync(operation)
        }
    }

    /**
     * Runs one forward-sync pass for one conversation. It must be called with syncMutex held. It
     * picks a start seq, pages 100 at a time, writes each page in a transaction and acknowledges
     * deliveries, and it returns early once the generation goes stale.
     */
    private suspend fun syncLocked(
        conversationId: String,
        openedFrom: Long?,
        generation: Long,
    ) {
        // An uncached conversation counts as not MEGA and has a pruned seq of 0.
        val conversation = dao.conversationNow(conversationId)
        val oldestLocallyAvailableSeq = conversation?.localPrunedSeq ?: 0L
        val megaConversation = conversation?.deliveryMode == "MEGA"
        val state = dao.megaSyncStateNow(conversationId)
        // && binds tighter than ||, so catch-up applies to every MEGA conversation, and to other
        // conversations only when a stored sync state lags its observed latest seq.
        val needsCatchUp = megaConversation ||
            state != null && state.syncedSeq < state.observedLatestSeq
        // Catch-up mode ignores openedFrom. Both modes never start below the locally pruned seq.
        // Example: MEGA, syncedSeq 120, localPrunedSeq 150 → start after 150. Non-MEGA with no lag
        // and openedFrom 80 → start after max(80, pruned).
        val initialAfterSeq = if (needsCatchUp) maxOf(state?.syncedSeq ?: 0L, oldestLocallyAvailableSeq)
        else maxOf(openedFrom ?: MessageRules.nextAfterSeq(dao.maxSeq(conversationId)), oldestLocallyAvailableSeq)
        var after = initialAfterSeq
        // Shared across all pages of this pass and handed to each page's write.
        val markableIds = mutableSetOf<String>()
        do {
            val response = api.sync(conversationId, after, 100)
            // An empty page leaves the cursor where it is. For MEGA, the server's syncedSeq
            // replaces the item maximum, and it can lie beyond the last returned item. Example:
            // after 100, items 101–200, syncedSeq 250 → next after 250.
            var nextAfter = response.items.maxOfOrNull { it.seq } ?: after
            if (megaConversation || response.deliveryMode == "MEGA") {
                response.syncedSeq?.let { nextAfter = it }
            }
            database.withTransaction {
                syncLocked(generation, conversationId, markableIds, response, needsCatchUp, nextAfter, state?.observedLatestSeq ?: 0L, conversation)
            }
            if (!isCurrent(generation)) return
            acknowledgeDeliveries(conversationId, response.items)
            // Keep paging only while the cursor moves forward.
            val progressed = nextAfter > after
            after = nextAfter
        } while (response.hasMore && progressed)
    }

    /**
     * Stores a pending ack for each incoming message and then flushes. It returns when there is no
     * logged-in user or when the cached conversation is known and is not DIRECT, so uncached
     * conversations are still acked. Blank ids, local_ ids, repeated ids and the user's own
     * messages are skipped, and each ack row is stamped with the same time.
     */
    private suspend fun acknowledgeDeliveries(conversationId: String, items: List<Message>) {
        val me = store.currentUser() ?: return
        if (dao.conversationNow(conversationId)?.type.let { it != null && it != "DIRECT" }) return
        val now = System.currentTimeMillis()
        items.asSequence().map { it.id }.filter { it.isNotBlank() && !it.startsWith("local_") }
            .distinct().filter { id -> items.first { it.id == id }.sender.id != me.id }
            .forEach { id -> dao.putDeliveryAck(DeliveryAckEntity(id, now)) }
        flushDeliveryAcks()
    }

    /**
     * Ack rows are not deleted here. They stay pending until the server's message.delivered.ack
     * event deletes them, so each flush resends every unconfirmed ack. The loop stops at the first
     * failed send and leaves the rest for the next flush.
     */
    private suspend fun flushDeliveryAcks() = ackMutex.withLock {
        val pending = dao.pendingDeliveryAcks()
        ReliabilityDiagnostics.record("delivery_ack_flush", pendingAcks = pending.size)
        for (ack in pending) {
            if (!realtime.send(MessageDeliveredSignal(messageId = ack.messageId))) break
        }
    }

    /**
     * syncEvents resumes from the stored cursor, while fullSync first rebuilds the conversation
     * list and syncs each conversation.
     */
    override suspend fun syncEvents() = syncEvents(false)

    override suspend fun fullSync() = syncEvents(true)

    // syncEvents runs one event-sync pass under the event mutex: an optional full conversation
    // refresh, the paged event fetch with cursor checks, the reset handling, and the receipt and
    // outbox counts.
    private suspend fun syncEvents(forceFullSync: Boolean) {
        val operation = beginEventSync()
        try {
            // Captured before waiting for the lock, so a stop during the wait ends the pass at the
            // first check.
            val generation = realtimeGeneration.get()
            eventMutex.withLock {
                if (!isCurrent(generation)) return
                if (forceFullSync) {
                    val baseline = api.conversations().items
                    database.withTransaction { replaceSyncedConversations(generation, baseline) }
                    // No exception is caught here, so one conversation's sync failure ends the
                    // whole pass, unlike the reset path below.
                    baseline.forEach { syncConversationAtGeneration(it.id, expectedGeneration = generation) }
                    if (!isCurrent(generation)) return
                    ReliabilityDiagnostics.record("full_sync", generation)
                }
                // A missing stored cursor starts the fetch from the beginning.
                var cursor = dao.eventCursor()?.afterId
                var resetHandled = false
                while (true) {
                    val page = api.events(cursor, 100)
                    if (!isCurrent(generation)) return
                    if (page.resetRequired) {
                        // A second reset within one pass throws, which stops the pass from looping
                        // between reset and refetch forever.
                        if (resetHandled) throw IOException("事件重置响应重复")
                        val baseline = api.conversations().items
                        if (!isCurrent(generation)) return
                        database.withTransaction { clearAndReplaceSyncedConversations(generation, baseline) }
                        // A conversation that fails to load does not stop the reset; cancellation does.
                        baseline.forEach {
                            try {
                                loadInitialMessages(it.id, expectedGeneration = generation)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (ignored: Exception) {
                            }
                        }
                        // After a reset, paging starts over from a null cursor in the same loop.
                        resetHandled = true
                        cursor = null
                        continue
                    }
                    val previousCursor = cursor?.let(::numericEventCursor) ?: BigInteger.ZERO
                    // Parsed only to validate: any item id that is not a positive integer fails
                    // the page before anything is applied.
                    page.items.forEach { numericEventCursor(it.id) }
                    // The server's nextAfterId wins, and the last item id is the fallback. Example
                    // with previous 500: next "480" throws as a step backwards; "500" with hasMore
                    // throws as not strictly forward; an empty final page with no nextAfterId
                    // keeps cursor 500.
                    val responseCursor = page.nextAfterId.takeIf { it.isNotEmpty() }
                    if (page.hasMore && responseCursor == null) throw IOException("事件游标为空或不是数值")
                    val nextCursor = responseCursor ?: page.items.lastOrNull()?.id
                    val parsedCursor = nextCursor?.let(::numericEventCursor)
                    if (parsedCursor != null && parsedCursor < previousCursor) throw IOException("事件游标倒退")
                    if (page.hasMore && (parsedCursor == null || parsedCursor <= previousCursor)) {
                        throw IOException("事件游标未严格前进")
                    }
                    // These envelopes are applied in page order while eventMutex is already held.
                    // The cursor is stored only after the whole page, so a failure partway through
                    // means the page is fetched again on the next pass.
                    page.items.forEach { processEnvelope(WsEnvelope(it.type, it.id, it.data), generation) }
                    if (!isCurrent(generation)) return
                    (nextCursor ?: cursor)?.let {
                        database.withTransaction { putSyncCursor(generation, it) }
                    }
                    cursor = nextCursor ?: cursor
                    if (!page.hasMore) {
                        if (!isCurrent(generation)) return
                        // Receipts are pruned only after the last page has been applied and its
                        // cursor stored.
                        dao.pruneEventReceipts()
                        break
                    }
                }
                val pendingOutbox = dao.pendingOutbox()
                val pendingDeliveryAcks = dao.pendingDeliveryAcks()
                ReliabilityDiagnostics.record(
                    "event_sync", generation, cursor,
                    outbox = pendingOutbox.size, pendingAcks = pendingDeliveryAcks.size
                )
            }
        } finally {
            endEventSync(operation)
        }
    }

    override fun onEvent(event: WsEnvelope?) {
        // The generation is captured on the receiving thread before the coroutine starts, so an
        // event received before a stop but handled after it is discarded. Events are handled one
        // at a time under eventMutex.
        if (event == null) return
        val generation = realtimeGeneration.get()
        scope.launch {
            eventMutex.withLock {
                if (isCurrent(generation)) processEnvelope(event, generation)
            }
        }
    }

    /**
     * Applies one envelope to local storage (applyEnvelope, which also drops replays), then
     * hands on what it found: the flows the screens collect, call events to CallManager, message
     * and published notifications, delivery acks, and the follow-up fetches for gaps and unknown
     * conversations. Live events and the ones caught up through events/sync both come here.
     */
    private suspend fun processEnvelope(envelope: WsEnvelope, generation: Long) {
        // An envelope without data is ignored entirely, including call signaling.
        val data = envelope.data ?: return
        val me = store.currentUser()
        // applyEnvelope fills these holders as out-parameters. Everything after the call reads
        // them, so emissions, notifications and calls happen only after the local write reports
        // the envelope as accepted.
        val inserted = Ref.BooleanRef()
        val newMessage = Ref.ObjectRef<Message?>()
        val hadGap = Ref.BooleanRef()
        val missingConversation = Ref.ObjectRef<String?>()
        val shouldNotify = Ref.BooleanRef()
        val updatedConversation = Ref.BooleanRef()
        val pinConversationId = Ref.ObjectRef<String?>()
        val hotspotConversationId = Ref.ObjectRef<String?>()
        val reportEvent = Ref.ObjectRef<ConversationReport?>()
        val abuseCaseEvent = Ref.ObjectRef<AbuseCase?>()
        val typingEvent = Ref.ObjectRef<TypingEvent?>()
        val redPacketEvent = Ref.ObjectRef<RedPacket?>()
        val expiredConversation = Ref.ObjectRef<String?>()
        val contactsChanged = Ref.BooleanRef()
        val privacySettings = Ref.ObjectRef<PrivacySettings?>()
        val refreshAfterEvent = Ref.BooleanRef()
        val invitation = Ref.ObjectRef<GroupInvitation?>()
        val joinRequest = Ref.ObjectRef<GroupJoinRequest?>()
        val memberJoined = Ref.ObjectRef<GroupMemberJoinedEvent?>()
        val memberJoinedConversation = Ref.ObjectRef<String?>()
        val momentEvent = Ref.ObjectRef<MomentChangedEvent?>()
        val walletEvent = Ref.ObjectRef<WalletChangedEvent?>()
        val bannedUser = Ref.ObjectRef<String?>()
        val callEvent = Ref.ObjectRef<CallEvent?>()
        val publishedNotification = Ref.ObjectRef<NotificationPublishedPayload?>()
        val noticesChanged = Ref.BooleanRef()
        val withdrawnNoticeId = Ref.ObjectRef<String?>()
        val gapAfterSeq = Ref.ObjectRef<Long?>()
        val accepted = applyEnvelope(
            generation, envelope, data, inserted, newMessage, hadGap, missingConversation, me,
            shouldNotify, updatedConversation, pinConversationId, hotspotConversationId, reportEvent,
            abuseCaseEvent, typingEvent, redPacketEvent, expiredConversation, contactsChanged,
            privacySettings, refreshAfterEvent, invitation, joinRequest, memberJoined,
            memberJoinedConversation, momentEvent, walletEvent, bannedUser, callEvent,
            publishedNotification, noticesChanged, withdrawnNoticeId, gapAfterSeq,
        )
        // A rejected envelope produces no side effects: no call handling, no notification, no flow
        // emission.
        if (!accepted) return
        // Call signaling and ack confirmations are parsed straight from the envelope data by type.
        // Other types act only through the holders filled above.
        when (envelope.type) {
            "call.offer" -> gson.fromJson(data, CallOfferEvent::class.java)
                .let { calls.onOffer(it.callId, it.sdp, it.epoch, it.signalId, it.clientTs) }
            "call.answer" -> gson.fromJson(data, CallAnswerEvent::class.java)
                .let { calls.onAnswer(it.callId, it.sdp, it.epoch, it.signalId, it.clientTs) }
            "call.ice" -> gson.fromJson(data, CallIceEvent::class.java)
                .let { calls.onIce(it.callId, it.candidate, it.sdpMid, it.sdpMLineIndex, it.epoch, it.signalId, it.clientTs) }
            "call.error" -> calls.onError(gson.fromJson(data, CallErrorEvent::class.java).message)
            // The server has taken this device's delivery ack, so it is no longer pending.
            "message.delivered.ack" -> gson.fromJson(data, MessageDeliveredAckEvent::class.java).messageId
                .takeIf { it.isNotBlank() }?.let { dao.deleteDeliveryAck(it) }
        }
        callEvent.element?.let { calls.onCall(it.call) }
        // A conversation that is unknown locally, or whose messages expired, is refetched. A
        // failed refetch is ignored inside refreshConversationAfterEvent.
        missingConversation.element?.let { refreshConversationAfterEvent(it, generation) }
        expiredConversation.element?.let { refreshConversationAfterEvent(it, generation) }
        newMessage.element?.let { message ->
            acknowledgeDeliveries(message.conversationId, listOf(message))
            if (shouldNotify.element) notifications.showMessage(message, previewText(message))
            if (hadGap.element) {
                ReliabilityDiagnostics.record("realtime_gap", generation, envelope.eventId, gaps = 1)
                // The missing range is fetched outside the event lock, so later events don't wait
                // for it.
                scope.launch {
                    try {
                        syncConversationAtGeneration(message.conversationId, gapAfterSeq.element, generation)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // The next event sync or conversation open fetches the range again.
                    }
                }
            }
        }
        typingEvent.element?.let { _typingEvents.tryEmit(it) }
        pinConversationId.element?.let { _pinRefreshEvents.tryEmit(it) }
        hotspotConversationId.element?.let { _hotspotRefreshEvents.tryEmit(it) }
        reportEvent.element?.let { _reportEvents.tryEmit(it) }
        abuseCaseEvent.element?.let { _abuseCaseEvents.tryEmit(it) }
        redPacketEvent.element?.let { _redPacketEvents.tryEmit(it) }
        privacySettings.element?.let { _privacyEvents.tryEmit(it) }
        invitation.element?.let { _invitationEvents.tryEmit(it) }
        joinRequest.element?.let { _joinRequestEvents.tryEmit(it) }
        // Join notices are shown inside the open chat, so only joins to that conversation go out.
        memberJoined.element?.takeIf { memberJoinedConversation.element == activeConversation }
            ?.let { _memberJoinedEvents.tryEmit(it) }
        momentEvent.element?.let { _momentEvents.tryEmit(it) }
        walletEvent.element?.let { _walletEvents.tryEmit(it) }
        if (refreshAfterEvent.element) _blockEvents.tryEmit(Unit)
        publishedNotification.element?.let { notifications.showPublished(it.notificationId, it.title, it.body) }
        withdrawnNoticeId.element?.let { notifications.cancelPublished(it) }
        if (noticesChanged.element) _noticeEvents.tryEmit(Unit)
        bannedUser.element?.let { userId ->
            // A ban or deactivation of this account ends its session here; for anyone else the
            // contact lists change.
            val current = store.currentSession()
            if (current?.user?.id == userId) session.invalidateSession(userId, current.refreshToken)
            else contactsChanged.element = true
        }
        // The ban branch above can set contactsChanged, so this check must come after it.
        if (contactsChanged.element) _contactEvents.tryEmit(Unit)
    }

    /**
     * Accepts only positive integers. "42" gives 42, while "0", "-3", "abc" and "" throw
     * IOException. BigInteger keeps ids beyond the Long range comparable.
     */
    @Throws(IOException::class)
    private fun numericEventCursor(value: String): BigInteger {
        return (value.toBigIntegerOrNull()
            ?.takeIf { it > BigInteger.ZERO }
            ?: throw IOException("事件游标不是正整数"))
    }

    /**
     * Blank ids are ignored. Sender columns on stored messages are rewritten first, and then
     * membersJson of each cached conversation that lists the user. The conversation write is
     * skipped when none of them do.
     */
    internal suspend fun updateStoredUser(user: PublicUser) {
        if (user.id.isBlank()) return
        dao.updateSender(
            senderId = user.id,
            username = user.username,
            displayName = user.displayName,
            verificationType = user.verificationType,
            verifiedEnterpriseName = user.verifiedEnterpriseName
        )
        // 同步替换各会话成员快照中该用户的资料。
        val updatedConversations = dao.conversationsNow().mapNotNull { entity ->
            val members = entity.toApi().members
            if (members.none { it.user.id == user.id }) return@mapNotNull null
            entity.copy(
                membersJson = gson.toJson(
                    members.map { member ->
                        if (member.user.id == user.id) member.copy(user = user) else member
                    }
                )
            )
        }
        if (updatedConversations.isNotEmpty()) dao.putConversations(updatedConversations)
    }

    /**
     * Only lastSeenAt and online change, and the rest of each member entry is kept. Blank user ids
     * are ignored.
     */
    internal suspend fun updateStoredPresence(presence: PresenceChangedPayload) {
        if (presence.userId.isBlank()) return
        // 更新包含该用户的会话成员快照中的在线状态与最后在线时间。
        val updatedConversations = dao.conversationsNow().mapNotNull { entity ->
            val members = entity.toApi().members
            if (members.none { it.user.id == presence.userId }) return@mapNotNull null
            entity.copy(
                membersJson = gson.toJson(
                    members.map { member ->
                        if (member.user.id == presence.userId) {
                            member.copy(
                                user = member.user.copy(lastSeenAt = presence.lastSeenAt, online = presence.online)
                            )
                        } else member
                    }
                )
            )
        }
        if (updatedConversations.isNotEmpty()) dao.putConversations(updatedConversations)
    }

    /** 把成员已读位置写入本地会话，并按需刷新自己发出消息的回执状态。 */
    internal suspend fun applyReadReceipt(read: ReadEvent, meId: String?) {
        if (read.conversationId.isBlank() || read.userId.isBlank()) return
        val old = dao.conversationNow(read.conversationId) ?: return
        val conversation = old.toApi()
        val members = conversation.members.map { member ->
            if (member.user.id == read.userId) member.copy(lastReadSeq = read.lastReadSeq) else member
        }
        // The reader's lastReadSeq is stored even when the reader is the current user. Only the
        // own-message rewrite below is skipped in that case.
        dao.putConversations(listOf(conversation.copy(members = members).toEntity()))
        // 当前用户自己已读不能更新本地自己发送消息，否则自己的已读会把“送达”误显示成“已读”。
        // 他人已读也只影响自己发出的消息。
        val observer = meId ?: return
        if (read.userId == observer || !canViewReadReceipts(conversation, observer)) return
        dao.ownMessages(read.conversationId, observer)
            .map { message ->
                if (conversation.type == "DIRECT") {
                    // DIRECT example: lastReadSeq 50 marks seq 42 as READ. A seq of 0, which is
                    // still local, never becomes READ; it keeps its stored status or derives one
                    // from deliveredAt.
                    val status = when {
                        message.seq > 0 && message.seq <= read.lastReadSeq ->
                            "READ"
                        else -> message.deliveryStatus
                            ?: if (message.deliveredAt == null) "NOT_DELIVERED"
                            else "DELIVERED"
                    }
                    message.copy(deliveryStatus = status)
                } else {
                    // Counts the updated members other than the observer who have read up to the
                    // message and joined no later than it was created. Example: A at 60, B at 40,
                    // message seq 50 → readCount 1.
                    message.copy(readCount = members.count {
                        it.user.id != observer && it.lastReadSeq >= message.seq &&
                            message.seq > 0 &&
                            joinedBeforeMessage(it.joinedAt, message.createdAt)
                    })
                }
            }
            .forEach { dao.putMessageRaw(it) }
    }

    /** 本地已读计数需排除消息创建后才加入的成员，避免旧消息回执数超过实际可见人数。 */
    private fun joinedBeforeMessage(joinedAt: String, createdAt: String): Boolean {
        // Blank or unparsable timestamps count as joined in time, and an equal instant counts as
        // before, so missing data never lowers the count.
        if (joinedAt.isBlank() || createdAt.isBlank()) return true
        return runCatching { !Instant.parse(joinedAt).isAfter(Instant.parse(createdAt)) }.getOrDefault(true)
    }

    /** 实时事件后重新拉取会话，并在事务中写回本地。 */
    private suspend fun refreshConversationAfterEvent(conversationId: String, expectedGeneration: Long) {
        // A stale generation skips the network call entirely.
        if (!isCurrent(expectedGeneration)) return
        val conversation = try {
            api.conversation(conversationId)
        } catch (error: CancellationException) {
            // 取消必须正常传播，不能把它误当作刷新失败吞掉。
            throw error
        } catch (_: Exception) {
            // 单次刷新失败直接忽略。
            return
        }
        database.withTransaction {
            refreshConversationAfterEvent(expectedGeneration, conversation)
        }
    }

    /** 会话列表中最后一条消息的摘要文本。 */
    internal fun previewText(message: Message): String = when {
        // Revoked status takes precedence over moderated, which takes precedence over type. A LINK
        // without a card shows only its label. processEnvelope also uses this text for message
        // notifications.
        message.revokedAt != null -> "[消息已撤回]"
        message.moderatedAt != null -> "[内容已被审核隐藏]"
        message.type == "VOICE" -> "[语音]"
        message.type == "VIDEO" -> "[视频]"
        message.type == "CONTACT" -> "[联系人名片]"
        message.type == "LINK" -> "[链接] ${message.linkCard?.title.orEmpty()}"
        message.type == "RED_PACKET" -> "[红包]"
        else -> message.text.orEmpty()
    }

    suspend fun updateConversationPreferences(
        id: String,
        request: ConversationPreferencesRequest
    ): Conversation {
        // A request with all four fields null is rejected with IllegalArgumentException before any
        // network call. persistConversation then deletes the conversation locally if the server
        // marks it deleted.
        require(request.pinned != null || request.doNotDisturb != null ||
            request.hidden != null || request.archived != null) {
            "至少需要修改一项会话偏好"
        }
        val conversation = api.updateConversationPreferences(id, request)
        persistConversation(conversation); return conversation
    }

    suspend fun clearConversation(id: String, scope: String = "FOR_ME"): Conversation {
        // Inside this method, scope is the string parameter, not the coroutine scope field. Only
        // non-manager members of a cached group are checked against the clear-history policy.
        requirePolicy(id, "群主已禁止普通成员清空聊天记录") { it.clearHistoryEnabled }
        val conversation = api.clearConversation(id, ClearConversationRequest(scope))
            .copy(lastMessage = null, unreadCount = 0)
        database.withTransaction {
            clearConversation(id, conversation)
        }
        return conversation
    }

    // Operations on conversations, groups, contacts and friend requests, which call the API
    // and store results in the local database.

    suspend fun deleteConversation(id: String) {
        // The server is called first, and the local row is removed only after it succeeds.
        api.deleteConversation(id)
        database.withTransaction { dao.deleteConversationLocally(id) }
        if (activeConversation == id) activeConversation = null
    }

    internal suspend fun persistConversation(conversation: Conversation) {
        if (conversation.deletedAt != null) dao.deleteConversationLocally(conversation.id)
        else dao.putConversations(listOf(conversation.toEntity()))
    }

    suspend fun markRead(conversationId: String, lastReadSeq: Long) {
        // Non-positive seqs are ignored. The local unread count is cleared before the network
        // call, so it stays cleared even if the call throws.
        if (lastReadSeq <= 0) return
        dao.clearUnread(conversationId)
        api.markRead(conversationId, ReadRequest(lastReadSeq))
    }

    suspend fun searchExact(query: String): List<PublicUser> {
        // Keeps only exact matches among the server results: id, publicId, or username ignoring
        // case. "Alice" matches "alice" but not "alice2".
        val q = query.trim(); return api.searchUsers(q).items.filter { it.id == q || it.publicId == q || it.username.equals(q, ignoreCase = true) }
    }
    suspend fun contacts(): List<Contact> = api.contacts().items
    suspend fun friendRequests(direction: String): List<FriendRequest> = api.friendRequests(direction).items
    suspend fun sendFriendRequest(userId: String): FriendRequest = api.sendFriendRequest(UserIdRequest(userId))
    suspend fun acceptFriendRequest(id: String): FriendRequest = api.acceptFriendRequest(id)
    suspend fun declineFriendRequest(id: String): FriendRequest = api.declineFriendRequest(id)
    suspend fun deleteContact(userId: String) { api.deleteContact(userId) }

    /**
     * Each of these stores the returned conversation locally before handing it back.
     */
    suspend fun createDirect(userId: String): Conversation = api.createDirect(UserIdRequest(userId)).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun createGroup(title: String, memberIds: List<String>): Conversation = api.createGroup(CreateGroupRequest(title.trim(), memberIds)).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun group(id: String): Conversation = api.conversation(id).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun groupPolicy(id: String): GroupPolicy = api.groupPolicy(id).also { applyGroupPolicy(id, it) }

    suspend fun updateGroupPolicy(id: String, request: UpdateGroupPolicyRequest): GroupPolicy {
        // Checks run before the network call. Mode must be RELIABLE or MEGA; slow mode 0–86,400 s
        // (86,401 is rejected); capacity 1–1,000,000; sampleRate finite and within 0–1, so NaN is
        // rejected.
        require(request.deliveryMode == null || request.deliveryMode in setOf("RELIABLE", "MEGA")) { "不支持的群消息模式" }
        require(request.slowModeSeconds == null || request.slowModeSeconds in 0L..86_400L) { "慢速模式须为 0–86400 秒" }
        require(request.capacity == null || request.capacity in 1L..1_000_000L) { "群容量须为 1–1000000" }
        require(
            request.sampleRate == null ||
                (request.sampleRate.isFinite() && request.sampleRate in 0.0..1.0)
        ) { "采样率须为 0–1" }

        val updated = api.updateGroupPolicy(id, request)
        applyGroupPolicy(id, updated)
        return updated
    }
    /**
     * Writes the policy columns together with the full policy JSON. It then upserts the mega sync
     * state, keeping syncedSeq and observedLatestSeq (0 when there is no row) and replacing only
     * sampleVersion.
     */
    internal suspend fun applyGroupPolicy(id: String, updated: GroupPolicy) {
        dao.updateGroupPolicy(
            id,
            updated.deliveryMode,
            updated.slowModeSeconds,
            updated.slowModeExemptAdmins,
            updated.capacity,
            updated.antiAbuseEnabled,
            updated.sampleVersion,
            updated.sampleRate,
            gson.toJson(updated)
        )
        val existing = dao.megaSyncStateNow(id)
        dao.updateMegaSyncState(
            id,
            existing?.syncedSeq ?: 0L,
            existing?.observedLatestSeq ?: 0L,
            updated.sampleVersion
        )
    }
    // Owners and admins are exempt; other members must pass the policy check.
    private suspend fun requirePolicy(conversationId: String, message: String, allowed: (GroupPolicy) -> Boolean) {
        // Conversations that are not cached and non-group conversations pass without a check. A
        // user missing from the member list has a null role and is treated as an ordinary member.
        // A failing check throws IllegalArgumentException with the given message.
        val conversation = dao.conversationNow(conversationId)?.toApi() ?: return
        if (conversation.type != "GROUP") return
        val currentUserId = store.currentUser()?.id
        val role = conversation.members.firstOrNull { it.user.id == currentUserId }?.role
        val manager = role == "OWNER" || role == "ADMIN"
        require(manager || allowed(conversation.toGroupPolicy())) { message }
    }

    /**
     * The all-muted check comes first, and then the per-type flag. A FILE with a video MIME type
     * is judged by the video-file flag. Types not listed, such as RED_PACKET or TEXT without a
     * URL, face only the all-muted check.
     */
    private suspend fun requireSendAllowed(conversationId: String, type: String, text: String? = null, mimeType: String? = null) {
        requirePolicy(conversationId, "群主已开启全员禁言，普通成员暂时不能发送消息") { !it.allMuted }
        when (type) {
            "IMAGE" -> requirePolicy(conversationId, "群主已禁止普通成员发送照片") { it.photoMessagesEnabled }
            "VIDEO" -> requirePolicy(conversationId, "群主已禁止普通成员发送视频消息") { it.videoMessagesEnabled }
            "VOICE" -> requirePolicy(conversationId, "群主已禁止普通成员发送语音消息") { it.voiceMessagesEnabled }
            "FILE" -> if (mimeType?.startsWith("video/", ignoreCase = true) == true) {
                requirePolicy(conversationId, "群主已禁止普通成员发送视频文件") { it.videoFileMessagesEnabled }
            } else {
                requirePolicy(conversationId, "群主已禁止普通成员发送文件") { it.fileMessagesEnabled }
            }
            "CONTACT" -> requirePolicy(conversationId, "群主已禁止普通成员发送个人名片") { it.contactCardsEnabled }
            "LINK" -> requirePolicy(conversationId, "群主已禁止普通成员发送链接") { it.linkMessagesEnabled }
        }
        if (type == "TEXT" && text != null && MessageRules.containsHttpUrl(text)) {
            requirePolicy(conversationId, "群主已禁止普通成员发送链接") { it.linkMessagesEnabled }
        }
    }

    suspend fun hotspots(id: String): HotspotListResponse = api.hotspots(id)

    suspend fun groupReports(id: String): List<ConversationReport> = api.groupReports(id).items

    suspend fun groupAbuseCases(id: String): List<AbuseCase> = api.groupAbuseCases(id).items

    suspend fun handleGroupReport(reportId: String, status: String): ConversationReport {
        require(status in setOf("RESOLVED", "REJECTED")) { "不支持的举报处理状态" }
        return api.handleGroupReport(reportId, HandleReportRequest(status, "群管理员复核"))
    }

    suspend fun handleGroupAbuseCase(caseId: String, status: String): AbuseCase {
        require(status in setOf("CONFIRMED", "FALSE_POSITIVE", "RESOLVED")) { "不支持的案件处理状态" }
        return api.handleGroupAbuseCase(caseId, HandleAbuseCaseRequest(status, "群管理员复核"))
    }

    suspend fun invite(groupId: String, userIds: List<String>) {
        requirePolicy(groupId, "群主已关闭普通成员邀请权限") { it.memberInviteEnabled }
        api.inviteMembers(groupId, InviteMembersRequest(userIds))
    }

    suspend fun invitations(): List<GroupInvitation> = api.invitations().items

    suspend fun acceptInvitation(id: String) {
        api.acceptInvitation(id)
    }

    suspend fun declineInvitation(id: String) {
        api.declineInvitation(id)
    }

    suspend fun ensureGroupInviteLink(groupId: String): GroupInviteLink = api.ensureGroupInviteLink(groupId)

    suspend fun rotateGroupInviteLink(groupId: String): GroupInviteLink = api.rotateGroupInviteLink(groupId)

    suspend fun revokeGroupInviteLink(groupId: String) {
        api.revokeGroupInviteLink(groupId)
    }

    suspend fun previewGroupInvite(token: String): GroupInvitePreview = api.previewGroupInvite(token)

    suspend fun applyGroupInvite(token: String): GroupJoinApplyResponse = api.applyGroupInvite(token)

    suspend fun groupJoinRequests(groupId: String): List<GroupJoinRequest> = api.groupJoinRequests(groupId).items

    suspend fun respondToGroupJoinRequest(groupId: String, requestId: String, approve: Boolean): GroupJoinRequest =
        if (approve) api.approveGroupJoinRequest(groupId, requestId) else api.rejectGroupJoinRequest(groupId, requestId)

    suspend fun edit(message: MessageEntity, text: String): Message {
        // Only live TEXT messages can be edited. The send policy is checked again because the new
        // text may add a link.
        require(message.revokedAt == null && message.moderatedAt == null && message.type == "TEXT") { "该消息不能编辑" }
        val trimmed = text.trim()
        require(trimmed.isNotEmpty()) { "请输入消息内容" }
        requireSendAllowed(message.conversationId, "TEXT", trimmed)
        val edited = api.editMessage(message.conversationId, message.id, EditMessageRequest(trimmed))
        saveUpdatedMessage(edited)
        return edited
    }

    // Only owners and admins of a group may mention everyone, and the text must contain the mention.
    private suspend fun requireMentionAllAllowed(conversationId: String, text: String) {
        // Unlike requirePolicy, an uncached conversation fails here, because its type is null
        // rather than GROUP.
        val conversation = dao.conversationNow(conversationId)?.toApi()
        val me = store.currentUser()?.id
        val role = conversation?.members?.firstOrNull { it.user.id == me }?.role
        require(conversation?.type == "GROUP" && (role == "OWNER" || role == "ADMIN")) { "仅群主和管理员可提醒全体成员" }
        require(MentionRules.containsAll(text)) { "消息中未包含 @全体成员" }
    }

    /**
     * Non-group conversations always allow read receipts. Groups with receipts off never do.
     * Admins-only groups allow them for OWNER and ADMIN only.
     */
    private fun canViewReadReceipts(conversation: Conversation, meId: String?): Boolean {
        if (conversation.type != "GROUP") return true
        if (!conversation.readReceiptsEnabled) return false
        if (!conversation.readReceiptsAdminsOnly) return true
        val role = conversation.members.firstOrNull { it.user.id == meId }?.role
        return role == "OWNER" || role == "ADMIN"
    }

    suspend fun revoke(message: MessageEntity): Message {
        // local_ messages are refused because the server has no copy to revoke yet. The same rule
        // guards report, react and forward.
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能撤回" }
        requirePolicy(message.conversationId, "群主已禁止普通成员撤回消息") { it.memberMessageDeleteEnabled }
        return api.revokeMessage(message.conversationId, message.id).also { saveUpdatedMessage(it) }
    }
    suspend fun report(message: MessageEntity, category: String, description: String) {
        require(category in REPORT_CATEGORIES) { "请选择有效的举报类型" }
        // The description is trimmed and then must be 1–1000 characters long.
        val normalizedDescription = description.trim()
        require(normalizedDescription.isNotEmpty()) { "请填写举报说明" }
        require(normalizedDescription.length <= 1000) { "举报说明不能超过 1000 字" }
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能举报" }
        val conversation = dao.conversationNow(message.conversationId)
        // Only cached groups use the conversation-report endpoint. Direct and uncached
        // conversations use the per-message endpoint.
        if (conversation?.type == "GROUP") api.reportConversation(message.conversationId, CreateConversationReportRequest(message.id, reasonCode = category, details = normalizedDescription))
        else api.reportMessage(message.conversationId, message.id, ReportMessageRequest(category, normalizedDescription))
    }
    suspend fun react(message: MessageEntity, emoji: String, add: Boolean): Message {
        require(MessageRules.isReactionAllowed(emoji)) { "不支持该表情" }
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能回应" }
        return (if (add) api.addReaction(message.conversationId, message.id, ReactionRequest(emoji)) else api.removeReaction(message.conversationId, message.id, ReactionRequest(emoji))).also { saveUpdatedMessage(it) }
    }
    suspend fun forward(message: MessageEntity, targetIds: List<String>): List<Message> {
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能转发" }
        require(targetIds.isNotEmpty()) { "请选择转发会话" }
        // Duplicate targets are removed first, and each message the server returns is stored.
        return api.forwardMessage(message.conversationId, message.id, ForwardMessageRequest(targetIds.distinct())).items.also { messages -> messages.forEach { dao.putRemoteMessage(it.toEntity()) } }
    }
    private suspend fun saveUpdatedMessage(message: Message) {
        dao.putRemoteMessage(message.toEntity())
        // Refreshing the conversation is best effort; failures are ignored.
        runCatching { dao.putConversations(listOf(api.conversation(message.conversationId).toEntity())) }
    }

    /**
     * Contact and link cards are sent directly rather than through the outbox. A failed call
     * throws to the caller and leaves no queued row. Each send uses a fresh clientMsgId, and a
     * successful send starts the local slow-mode countdown.
     */
    suspend fun sendContactCard(conversationId: String, userId: String): Message {
        if (userId.isBlank()) throw IllegalArgumentException("请选择联系人")
        requireSendAllowed(conversationId, "CONTACT")
        val response = api.sendMessage(
            conversationId,
            SendMessageRequest(clientMsgId = UUID.randomUUID().toString(), type = "CONTACT", contactCardUserId = userId),
        )
        dao.putRemoteMessage(response.toEntity())
        emitLocalSlowMode(conversationId)
        return response
    }

    suspend fun sendLinkCard(conversationId: String, url: String, title: String): Message {
        // Normalizing the URL comes first and may throw. The title must then be 1–200 characters
        // after trimming.
        val normalizedUrl = MessageRules.normalizeHttpUrl(url)
        val trimmedTitle = title.trim()
        if (trimmedTitle.isEmpty()) throw IllegalArgumentException("请输入链接标题")
        if (trimmedTitle.length > 200) throw IllegalArgumentException("链接标题不能超过 200 字")
        requireSendAllowed(conversationId, "LINK")
        val response = api.sendMessage(
            conversationId,
            SendMessageRequest(clientMsgId = UUID.randomUUID().toString(), type = "LINK", linkCardUrl = normalizedUrl, linkCardTitle = trimmedTitle),
        )
        dao.putRemoteMessage(response.toEntity())
        emitLocalSlowMode(conversationId)
        return response
    }

    suspend fun messagePins(conversationId: String): List<MessagePin> = api.messagePins(conversationId).items

    suspend fun setMessagePinned(conversationId: String, messageId: String, pinned: Boolean) {
        if (messageId.startsWith("local_")) throw IllegalArgumentException("消息尚未发送成功")
        // The same id is tried as both a server id and a client id. The message must be cached in
        // this conversation. Revoked or moderated messages can still be unpinned, but not pinned.
        val local = dao.messageByRemoteOrClient(messageId, messageId)
        if (local?.conversationId != conversationId) throw IllegalArgumentException("消息不存在")
        if (pinned && (local.revokedAt != null || local.moderatedAt != null)) {
            throw IllegalArgumentException("该消息不能置顶")
        }
        if (pinned) api.pinMessage(conversationId, messageId) else api.unpinMessage(conversationId, messageId)
    }

    suspend fun messageReaders(conversationId: String, messageId: String): List<MessageReader> {
        // The read-receipt permission is checked only when the conversation is cached locally.
        val conversation = dao.conversationNow(conversationId)?.toApi()
        if (conversation != null && !canViewReadReceipts(conversation, store.currentUser()?.id)) {
            throw IllegalArgumentException("当前群已关闭已读状态或仅管理员可查看")
        }
        return api.messageReaders(conversationId, messageId).items
    }

    suspend fun createRedPacket(
        conversationId: String,
        request: CreateRedPacketRequest,
    ): RedPacketDetails {
        // The feature flag, the packet type and the send policy are all checked before the server
        // creates anything.
        require(clientConfig.isEnabled("redPackets.create")) { "当前已暂停发送红包" }
        require(request.type in setOf("DIRECT", "NORMAL", "LUCKY")) { "不支持的红包类型" }
        requireSendAllowed(conversationId, "RED_PACKET")
        val details = api.createRedPacket(conversationId, request)
        // The packet JSON is stored on its message row only when the server links it to a message.
        // The sync and list refresh that follow bring in the new message.
        if (details.redPacket.messageId.isNotBlank()) {
            dao.updateRedPacket(details.redPacket.messageId, gson.toJson(details.redPacket))
        }
        syncConversation(conversationId)
        refreshConversations()
        return details
    }

    suspend fun redPacket(id: String): RedPacketDetails = api.redPacket(id)

    suspend fun claimRedPacket(id: String): RedPacketClaimResult {
        val result = api.claimRedPacket(id)
        dao.updateRedPacket(result.redPacket.messageId, gson.toJson(result.redPacket))
        // tryEmit never suspends. With the extra buffer of 32 full, the event is dropped, though
        // the local row is already updated.
        _redPacketEvents.tryEmit(result.redPacket)
        return result
    }

    /**
     * A blank title is rejected after trimming. The announcement below, by contrast, accepts an
     * empty string.
     */
    suspend fun updateGroupTitle(id: String, title: String): Conversation {
        val normalized = title.trim()
        require(normalized.isNotEmpty()) { "群名不能为空" }
        return api.updateGroupTitle(id, UpdateGroupTitleRequest(normalized))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    suspend fun updateAnnouncement(id: String, text: String): Conversation {
        return api.updateAnnouncement(id, AnnouncementRequest(text.trim()))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    suspend fun updateAutoDelete(
        id: String,
        mode: String,
        seconds: Long?,
    ): Conversation {
        return api.updateAutoDelete(id, AutoDeleteRequest(mode, seconds))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    /**
     * Runs the same type and size checks as the upload without sending anything. It runs on IO
     * because it reads the content.
     */
    suspend fun validateGroupAvatar(uri: Uri) {
        withContext(Dispatchers.IO) { readGroupAvatar(uri) }
    }

    suspend fun updateGroupAvatar(id: String, uri: Uri): Conversation {
        return withContext(Dispatchers.IO) {
            val (info, bytes) = readGroupAvatar(uri)
            // readGroupAvatar allows only three types, so the fallback branch always handles
            // image/jpeg.
            val extension = when (info.mimeType) {
                "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg"
            }
            val part = MultipartBody.Part.createFormData(
                "file", "group-avatar.$extension",
                bytes.toRequestBody(info.mimeType.toMediaType()),
            )
            api.uploadGroupAvatar(id, part)
                .also { dao.putConversations(listOf(it.toEntity())) }
        }
    }

    /**
     * The type is checked from metadata before the bytes are read. The size limit of 1 to
     * 2,097,152 bytes applies to the bytes actually read, so empty content is rejected too.
     */
    private fun readGroupAvatar(uri: Uri): Pair<AttachmentInfo, ByteArray> {
        val info = attachmentReader.read(uri)
        require(info.mimeType in setOf("image/jpeg", "image/png", "image/webp")) {
            "群头像仅支持 JPEG、PNG 或 WebP"
        }
        val bytes = readBytes(uri)
        require(bytes.size in 1..(2 * 1024 * 1024)) { "群头像不能超过 2 MB" }
        return info to bytes
    }

    // Group membership, group lifecycle and text-message sending. persistConversation,
    // requireSendAllowed, requireMentionAllAllowed and scheduleOutbox are declared with the
    // rest of this class.

    suspend fun updateMemberRole(id: String, userId: String, role: String): Conversation {
        val conversation = api.updateMemberRole(id, userId, MemberRoleRequest(role))
        dao.putConversations(listOf(conversation.toEntity()))
        return conversation
    }

    suspend fun muteMember(id: String, userId: String, mutedUntil: String?): Conversation {
        val conversation = api.muteMember(id, userId, MuteMemberRequest(mutedUntil = mutedUntil))
        dao.putConversations(listOf(conversation.toEntity()))
        return conversation
    }

    suspend fun removeMember(id: String, userId: String) {
        api.removeMember(id, userId)
        // Removal returns nothing to store, so the conversation is fetched again afterwards.
        val conversation = api.conversation(id)
        dao.putConversations(listOf(conversation.toEntity()))
    }

    suspend fun transferGroup(id: String, userId: String): Conversation {
        val conversation = api.transferGroup(id, UserIdRequest(userId))
        persistConversation(conversation)
        return conversation
    }

    suspend fun dissolveGroup(id: String): Conversation {
        val conversation = api.dissolveGroup(id)
        persistConversation(conversation)
        return conversation
    }

    suspend fun leaveGroup(id: String) {
        api.leaveGroup(id)
        dao.deleteConversationLocally(id)
        // Typing collectors are reset so no indicator lingers from the group that was left.
        if (activeConversation == id) activeConversation = null
        _typingResets.tryEmit(Unit)
    }

    suspend fun sendText(
        conversationId: String,
        text: String,
        replyTo: MessageEntity? = null,
        mentionUserIds: List<String> = emptyList(),
        mentionAll: Boolean = false,
    ) {
        // Checks run in order: non-empty after trimming, send policy, mention-all rights,
        // logged-in user. Any failure throws before a row is written.
        val body = text.trim()
        require(body.isNotEmpty()) { "请输入消息内容" }
        requireSendAllowed(conversationId, "TEXT", body)
        if (mentionAll) requireMentionAllAllowed(conversationId, body)
        val user = store.currentUser() ?: throw IllegalArgumentException("登录状态已失效")
        val clientId = UUID.randomUUID().toString()
        // seq stays 0 and the id carries the "local_" prefix until the server assigns an id.
        val localId = "local_$clientId"
        val now = Instant.now().toString()
        val entity = MessageEntity(
            id = localId,
            conversationId = conversationId,
            seq = 0L,
            clientMsgId = clientId,
            senderId = user.id,
            senderName = user.username,
            senderDisplayName = user.displayName,
            type = "TEXT",
            text = body,
            attachmentId = null, fileName = null, mimeType = null, size = 0L, width = null, height = null, downloadUrl = null,
            replyToId = replyTo?.id,
            replyToJson = replyTo?.toReference()?.let(gson::toJson),
            mentionUserIdsJson = gson.toJson(mentionUserIds.filterNot { it == "*" } + if (mentionAll) listOf("*") else emptyList()),
            senderVerificationType = user.verificationType,
            senderVerifiedEnterpriseName = user.verifiedEnterpriseName,
            createdAt = now,
            status = "QUEUED",
        )
        dao.putMessageRaw(entity)
        // Both the worker and the immediate attempt below may try this row, and claimOutbox in
        // deliver lets only one of them proceed.
        scheduleOutbox()
        scope.launch {
            deliverText(clientMsgId = clientId)
        }
    }

    suspend fun sendAttachment(conversationId: String, uri: Uri, asImage: Boolean): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val originalInfo = readAttachment(uri)
        val audioMime = if (asImage) null else AudioRules.normalize(originalInfo.mimeType, originalInfo.name)
        val info = if (audioMime == null) originalInfo else originalInfo.copy(mimeType = audioMime)
        // Cases are tried in order. asImage means image compression; recognized audio means audio
        // compression with a normalized MIME type; audio-looking but unrecognized input is
        // rejected; detected images and videos are compressed. Anything else is sent as is,
        // subject to the 10 MB limit. Videos sent here become FILE messages.
        val compressionKind = when {
            asImage -> MediaCompressionKind.IMAGE
            audioMime != null -> MediaCompressionKind.AUDIO
            AudioRules.isAudioCandidate(originalInfo.mimeType, originalInfo.name) -> throw IllegalArgumentException("音频格式无法识别，仅支持 MP3、M4A 或 AAC")
            MediaAttachmentCompressor.isImage(info) -> MediaCompressionKind.IMAGE
            MediaAttachmentCompressor.isVideo(info) -> MediaCompressionKind.VIDEO
            else -> null
        }
        val type = if (asImage) "IMAGE" else "FILE"
        if (compressionKind != null) {
            // MIME type of the compressed output for each kind
            val outputMime = when (compressionKind) {
                MediaCompressionKind.IMAGE -> "image/webp"
                MediaCompressionKind.VIDEO -> "video/mp4"
                MediaCompressionKind.AUDIO,
                MediaCompressionKind.VOICE -> "audio/mp4"
            }
            // The policy is checked against the output type, so a picked video is judged as a
            // video/mp4 file.
            requireSendAllowed(conversationId, type = type, mimeType = outputMime)
            val compressed = mediaCompressor.compress(uri, info, compressionKind)
            enqueueAttachment(conversationId, compressed.uri, type, compressed.info, null)
        } else {
            require(info.size <= MAX_ATTACHMENT_BYTES) { "文件过大，单次最多 10 MB" }
            requireSendAllowed(conversationId, type = type, mimeType = info.mimeType)
            enqueueAttachment(conversationId, uri, type, info, null)
        }
    }

    suspend fun sendVideo(
        conversationId: String,
        uri: Uri,
        asFile: Boolean = false
    ): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val info = readAttachment(uri)
        require(info.mimeType.startsWith("video/", ignoreCase = true)) { "请选择有效的视频文件" }
        // Video is always compressed. asFile chooses only the message type, and with it which
        // policy flag applies.
        val type = if (asFile) "FILE" else "VIDEO"
        requireSendAllowed(conversationId, type = type, mimeType = "video/mp4")
        val compressed = mediaCompressor.compress(uri, info, MediaCompressionKind.VIDEO)
        enqueueAttachment(conversationId, compressed.uri, type, compressed.info, null)
    }

    suspend fun sendAudio(conversationId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val info = readAttachment(uri)
        // Unrecognized audio is rejected before the policy check.
        val mime = AudioRules.normalize(info.mimeType, info.name)
            ?: throw IllegalArgumentException("仅支持可识别的 MP3、M4A 或 AAC 音频")
        requireSendAllowed(conversationId, type = "FILE", mimeType = mime)
        val audioInfo = info.copy(mimeType = mime)
        val audio = mediaCompressor.compress(uri, audioInfo, MediaCompressionKind.AUDIO)
        enqueueAttachment(conversationId, audio.uri, "FILE", audio.info, null)
    }

    suspend fun sendVoice(conversationId: String, source: File, durationMs: Long) = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        require(RecordingRules.canSend(durationMs)) { "录音时长需为 1–60 秒" }
        requireSendAllowed(conversationId, "VOICE", mimeType = "audio/mp4")
        // The same UUID names the copied file and becomes the clientMsgId, so the local_ id and
        // the file name match.
        val id = UUID.randomUUID().toString(); val dir = File(context.filesDir, "voice-outbox").apply { mkdirs() }
        val file = File(dir, "$id.m4a"); val inputUri = Uri.fromFile(file)
        val prepared = try {
            // If the copy or the compression fails, the copy is deleted and the error is rethrown.
            // No row has been written at that point.
            source.inputStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
            val sourceInfo = AttachmentInfo("voice-$id.m4a", "audio/mp4", file.length())
            mediaCompressor.compress(inputUri, sourceInfo, MediaCompressionKind.VOICE)
        } catch (exception: Exception) {
            file.delete(); throw exception
        }
        // The compressor wrote a new file, so the uncompressed copy is no longer needed
        if (prepared.uri != inputUri) file.delete()
        enqueueAttachment(conversationId, prepared.uri, "VOICE", prepared.info, durationMs, id)
    }

    private suspend fun enqueueAttachment(conversationId: String, uri: Uri, type: String, info: AttachmentInfo, durationMs: Long?, existingId: String? = null) {
        val current = store.currentUser() ?: throw IllegalArgumentException("登录状态已失效")
        val clientId = existingId ?: UUID.randomUUID().toString()
        val localId = "local_$clientId"
        // attachmentId starts as the local_ id, which deliver reads as not yet uploaded. localUri
        // keeps the source, and the mention lists are empty.
        dao.putMessageRaw(MessageEntity(localId, conversationId, 0, clientId, current.id, current.username, current.displayName, type, null, localId, info.name, info.mimeType, info.size, null, null, durationMs, null, null, null, null, "[]", "[]", null, null, null, null, null, null, null, null, null, Instant.now().toString(), null, "QUEUED", uri.toString(), senderVerificationType = current.verificationType, senderVerifiedEnterpriseName = current.verifiedEnterpriseName))
        scheduleOutbox()
        scope.launch { deliverAttachment(clientId) }
    }

    /**
     * Schedules the worker and also tries right away. claimOutbox ensures only one of the two
     * sends.
     */
    fun retry(clientMsgId: String) { scheduleOutbox(); scope.launch { deliver(clientMsgId) } }

    /**
     * KEEP ignores this request while a unique "message-outbox" work is already enqueued or
     * running. The work waits for a connected network and backs off exponentially from 10 s.
     */
    private fun scheduleOutbox() {
        val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        workManager.enqueueUniqueWork("message-outbox", ExistingWorkPolicy.KEEP, request)
    }

    // Returns true when at least one delivery failed with a network error
    suspend fun drainOutbox(): Boolean {
        var hasRetry = false
        // Rows are delivered one after another, and only rows whose status MessageRules allows to
        // be claimed.
        dao.pendingOutbox().filter { MessageRules.isClaimAllowed(it.status) }.forEach { if (deliver(it.clientMsgId) == SendOutcome.NETWORK_ERROR) hasRetry = true }
        ReliabilityDiagnostics.record("outbox_drain", outbox = dao.pendingOutbox().size, pendingAcks = dao.pendingDeliveryAcks().size)
        return hasRetry
    }

    internal suspend fun deliver(clientMsgId: String): SendOutcome {
        val generation = realtimeGeneration.get()
        // A claim that changes no row means another attempt owns the message or it is gone.
        // Returning SENT keeps callers from rescheduling it. A missing row or a stale generation
        // is handled the same way.
        if (dao.claimOutbox(clientMsgId) == 0) return SendOutcome.SENT
        try {
            var row = dao.outboxByClientId(clientMsgId) ?: return SendOutcome.SENT
            if (!isCurrent(generation)) return SendOutcome.SENT

            // The policy is checked again at send time, so a row queued before a mute fails with
            // FAILED.
            requireSendAllowed(row.conversationId, row.type, row.text, row.mimeType)
            if (row.toApi().mentionAll) requireMentionAllAllowed(row.conversationId, row.text.orEmpty())

            // ① 有本地 URI 且未上传 → 先上传，服务端返回持久附件 id。
            if (row.localUri != null && row.attachmentId?.startsWith("local_") == true) {
                val uri = Uri.parse(row.localUri)
                // VOICE rows always upload as audio/mp4. Prepared file URIs and supported audio
                // files trust their stored metadata. Other URIs are read again for current
                // metadata.
                val info = when {
                    row.type == "VOICE" ->
                        AttachmentInfo(row.fileName ?: "voice.m4a", "audio/mp4", row.size)
                    row.fileName != null && row.mimeType != null && uri.scheme == "file" ->
                        AttachmentInfo(row.fileName, row.mimeType, row.size)
                    row.type == "FILE" && row.fileName != null && row.mimeType != null &&
                        AudioRules.isSupported(row.mimeType, row.fileName) ->
                        AttachmentInfo(row.fileName, row.mimeType, row.size)
                    else -> readAttachment(uri)
                }
                require(info.size <= MAX_ATTACHMENT_BYTES) { "文件过大，单次最多 10 MB" }
                val bytes = readBytes(uri)
                val part = MultipartBody.Part.createFormData(
                    "file", info.name, bytes.toRequestBody(info.mimeType.toMediaType())
                )
                val uploaded = api.upload(part)
                database.withTransaction { deliverUploaded(generation, clientMsgId, uploaded) }
                if (!isCurrent(generation)) return SendOutcome.SENT
                // The local copy takes the upload's id, size and URL, so the send request below
                // refers to the uploaded attachment.
                row = row.copy(
                    attachmentId = uploaded.id,
                    size = uploaded.size,
                    downloadUrl = uploaded.downloadUrl
                )
            }

            // ② 发送消息
            val sent = api.sendMessage(
                row.conversationId,
                SendMessageRequest(
                    clientMsgId = clientMsgId,
                    type = row.type,
                    text = if (row.type == "TEXT") row.text else null,
                    attachmentId = if (row.type != "TEXT") row.attachmentId else null,
                    replyToId = row.replyToId,
                    mentionUserIds = row.toApi().mentionUserIds.takeIf { it.isNotEmpty() },
                    mentionAll = row.toApi().mentionAll.takeIf { it }
                )
            )
            database.withTransaction { deliverSent(generation, sent) }
            // Prepared files are removed only when the generation is still current.
            if (isCurrent(generation)) cleanupPreparedAttachment(row)
            emitLocalSlowMode(sent.conversationId)
            return SendOutcome.SENT
        } catch (e: CancellationException) {
            // NonCancellable lets the failure be recorded even though the coroutine is cancelled,
            // so the row is not left claimed. The cancellation is then rethrown.
            withContext(NonCancellable) { failDelivery(clientMsgId) }
            throw e
        } catch (e: IOException) {
            // Network errors return NETWORK_ERROR, which makes drainOutbox reschedule the worker.
            // Every other error, including a policy IllegalArgumentException, returns FAILED.
            dao.failOutbox(clientMsgId)
            return SendOutcome.NETWORK_ERROR
        } catch (e: Exception) {
            if (e is HttpException && e.code() == 429) {
                val nextAt = slowModeNextMessageAt(e)
                val convId = dao.outboxByClientId(clientMsgId)?.conversationId
                if (!nextAt.isNullOrBlank() && !convId.isNullOrBlank()) {
                    _slowModeEvents.tryEmit(SlowModeEvent(convId, nextAt))
                }
            }
            dao.failOutbox(clientMsgId)
            return SendOutcome.FAILED
        }
    }

    // Only files the app itself prepared in its outbox folders are deleted.
    private fun cleanupPreparedAttachment(message: MessageEntity) {
        // Content URIs are never deleted. Parent paths are compared exactly, so files in
        // subfolders of the outbox folders are kept.
        val uri = message.localUri?.let(Uri::parse) ?: return
        if (uri.scheme != "file") return
        val path = uri.path ?: return
        val file = File(path)
        val parent = file.parentFile?.absolutePath
        val outbox = File(context.filesDir, "media-outbox").absolutePath
        val voiceOutbox = File(context.filesDir, "voice-outbox").absolutePath
        if (parent == outbox || parent == voiceOutbox) {
            file.delete()
        }
    }

    /**
     * Only groups with a positive slow mode emit. Owners and admins are skipped when they are
     * exempt. Example: 30 s gives nextMessageAt = now + 30 s as an ISO-8601 string.
     */
    private suspend fun emitLocalSlowMode(conversationId: String) {
        val conversation = dao.conversationNow(conversationId)?.toApi() ?: return
        if (conversation.type != "GROUP" || conversation.slowModeSeconds <= 0L) return
        val currentUser = store.currentUser() ?: return
        val currentRole = conversation.members.firstOrNull { it.user.id == currentUser.id }?.role
        if (conversation.slowModeExemptAdmins && (currentRole == "OWNER" || currentRole == "ADMIN")) return
        val nextMessageAt = Instant.now().plusSeconds(conversation.slowModeSeconds).toString()
        _slowModeEvents.tryEmit(SlowModeEvent(conversationId = conversationId, nextMessageAt = nextMessageAt))
    }

    /**
     * Reads the error body once. Any read or parse failure, a different error code, or a blank
     * time all yield null, and then no event is emitted.
     */
    private fun slowModeNextMessageAt(error: HttpException): String? {
        val raw = runCatching { error.response()?.errorBody()?.string() }.getOrNull() ?: return null
        val envelope = runCatching { gson.fromJson(raw, SlowModeErrorEnvelope::class.java) }.getOrNull()
        val slowModeError = envelope?.error?.takeIf { it.code == "SLOW_MODE_ACTIVE" } ?: return null
        return slowModeError.details?.nextMessageAt?.takeIf { it.isNotBlank() }
    }

    suspend fun download(message: MessageEntity): File = withContext(Dispatchers.IO) {
        require(message.revokedAt == null && message.moderatedAt == null) { "消息不可用，附件无法访问" }
        val url = requireNotNull(message.downloadUrl) { "附件尚未上传完成" }
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads").apply { mkdirs() }
        // Characters other than ASCII letters, digits, dot, underscore, hyphen and the CJK range
        // become "_", and a blank result becomes "attachment". Example: "my report?.pdf" →
        // "my_report_.pdf". The attachmentId prefix keeps same-named files apart, and an existing
        // file is reused.
        val safe = message.fileName.orEmpty().replace(Regex("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]"), "_").ifBlank { "attachment" }
        val file = File(dir, "${message.attachmentId}_$safe")
        if (!file.exists()) downloadTo(url, file)
        file
    }

    suspend fun voiceFile(message: MessageEntity): File = withContext(Dispatchers.IO) {
        // Voice messages, and files in a supported audio format, can be played.
        val playable = message.type == "VOICE" || (
                message.type == "FILE" &&
                        AudioRules.isSupported(message.mimeType, message.fileName)
                )
        require(message.revokedAt == null && message.moderatedAt == null && playable) { "音频不可用" }
        val cacheExtension = AudioRules.cacheExtension(message.mimeType, message.fileName)
        val directory = File(context.cacheDir, "voice-playback").apply { mkdirs() }
        val target = File(directory, "${message.id}.${cacheExtension}")
        val localValue = message.localUri
        // Non-file local URIs are copied once into the cache, keyed by message id. A file URI is
        // returned directly while it exists; otherwise playback falls back to the download URL.
        if (localValue != null) {
            val uri = Uri.parse(localValue)
            if (!localValue.startsWith("file:")) {
                if (!target.exists()) copyLocalTo(uri, target)
                return@withContext target
            }
            val localFile = File(requireNotNull(uri.path))
            if (localFile.exists()) return@withContext localFile
        }
        val downloadUrl = message.downloadUrl ?: throw IllegalArgumentException("音频尚未上传完成")
        if (!target.exists()) downloadTo(downloadUrl, target)
        target
    }

    private fun readBytes(uri: Uri): ByteArray = attachmentReader.readBytes(uri)

    private fun readAttachment(uri: Uri): AttachmentInfo {
        return attachmentReader.read(uri)
    }

    /**
     * Writing to a .part file and then renaming means a half-written target never exists under its
     * real name, since both callers skip copying when the target exists. If the rename fails, the
     * file is copied over and the temp file deleted. A null stream throws IOException.
     */
    private fun copyLocalTo(uri: Uri, target: File) {
        val temp = File(target.parentFile, "${target.name}.part")
        context.contentResolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IOException("无法读取本地音频")
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    /**
     * Uses the same .part-then-rename scheme as copyLocalTo, so an interrupted download leaves no
     * target for the cache check to reuse.
     */
    private suspend fun downloadTo(url: String, target: File) {
        val temp = File(target.parentFile, "${target.name}.part")
        api.download(url).byteStream().use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        }
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }
}
