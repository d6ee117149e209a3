package com.telvania.chat.data.repository

import android.content.Context
import androidx.work.WorkManager
import com.google.gson.Gson
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupMemberJoinedEvent
import com.telvania.chat.data.api.MomentChangedEvent
import com.telvania.chat.data.api.PrivacySettings
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.TypingEvent
import com.telvania.chat.data.api.WalletChangedEvent
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.util.NotificationHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex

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
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024
        private val REPORT_CATEGORIES = setOf("SPAM", "ABUSE", "ILLEGAL", "PRIVACY", "OTHER")
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mediaCompressor = MediaAttachmentCompressor(context)
    private val syncMutex = Mutex()
    private val eventMutex = Mutex()
    private val ackMutex = Mutex()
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
    private val _syncingConversations = MutableStateFlow<Set<String>>(emptySet())
    private val syncingConversations = _syncingConversations.asStateFlow()
    private val _eventSyncing = MutableStateFlow(false)
    private val eventSyncing = _eventSyncing.asStateFlow()
    private val syncStatusLock = Any()
    private val conversationSyncOperations = mutableMapOf<Long, String>()
    private val eventSyncOperations = linkedSetOf<Long>()
    /**
     * One counter serves both sync kinds, so conversation and event operation ids never collide.
     */
    private val syncOperationIds = AtomicLong()
    private val realtimeGeneration = AtomicLong()
    /**
     * Volatile because it is written from the caller's thread and read by realtime callbacks on
     * other threads.
     */
    @Volatile private var activeConversation: String? = null
    /**
     * Exposed so callers can wait until outbox recovery and expiry cleanup have finished.
     */
    internal val initialization: Job

    init {
        // Re-queue outbox rows left from an earlier run before scheduling the outbox.
        initialization = scope.launch {
            dao.recoverOutbox()
            // Purge messages whose expiry time has already passed.
            dao.deleteExpiredMessages(Instant.now().toString())
            scheduleOutbox()
        }
    }

    fun conversations() = dao.conversations()
    fun conversation(id: String) = dao.conversation(id)
    fun megaSyncState(id: String) = dao.megaSyncState(id)
    fun messages(id: String) = dao.messagesNewestFirst(id)
    suspend fun notices() = api.notices().items

    fun startRealtime() {
        realtime.start(this)
    }

    fun setActiveConversation(id: String?) {
        activeConversation = id
    }

    /**
     * Reports true for every conversation while any event sync runs, because an event sync can
     * touch any conversation. distinctUntilChanged drops repeats when unrelated conversations
     * start or stop syncing.
     */
    fun messageSyncing(conversationId: String): Flow<Boolean> =
        combine(syncingConversations, eventSyncing) { conversations, events ->
            events || conversationId in conversations
        }
            .distinctUntilChanged()

    /**
     * Sync flags are counted per operation id, not per conversation, so overlapping syncs of one
     * conversation don't clear each other. For example, ids 1 and 2 both sync "c1"; ending 1 still
     * leaves "c1" in the set until 2 ends.
     */
    private fun beginConversationSync(conversationId: String): Long {
        val operation = syncOperationIds.incrementAndGet()
        synchronized(syncStatusLock) {
            conversationSyncOperations[operation] = conversationId
            // Rebuilt from the map values under the lock, so the published set always matches the
            // operations still running.
            _syncingConversations.value = conversationSyncOperations.values.toSet()
        }
        return operation
    }

    private fun endConversationSync(operation: Long) {
        synchronized(syncStatusLock) {
            // An id cleared by onRealtimeStopped is simply absent here, so a late end call changes
            // nothing.
            conversationSyncOperations.remove(operation)
            _syncingConversations.value = conversationSyncOperations.values.toSet()
        }
    }

    /**
     * Event syncs may overlap; the flag stays true until the last running id is removed.
     */
    private fun beginEventSync(): Long {
        val operation = syncOperationIds.incrementAndGet()
        synchronized(syncStatusLock) {
            eventSyncOperations += operation
            _eventSyncing.value = true
        }
        return operation
    }

    /**
     * Call this exactly once per id returned by beginEventSync, or the flag stays true until
     * realtime stops.
     */
    private fun endEventSync(operation: Long) {
        synchronized(syncStatusLock) {
            eventSyncOperations -= operation
            _eventSyncing.value = eventSyncOperations.isNotEmpty()
        }
    }

    /**
     * Stopping drops all sync bookkeeping and bumps the generation, so work started before the
     * stop can be told apart by its generation. Disconnecting keeps sync state and only resets
     * typing.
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
     * Only typing state is cleared here; sync flags and the active conversation survive a
     * disconnect.
     */
    override fun onRealtimeDisconnected() {
        clearTransientRealtimeState()
    }

    private fun clearTransientRealtimeState() {
        // tryEmit never suspends; with no collector the reset is dropped, and with a full buffer
        // it fails.
        _typingResets.tryEmit(Unit)
    }

}
