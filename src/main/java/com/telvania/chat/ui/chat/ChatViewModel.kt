/*
 * Backs one chat screen. It reads the conversation id from saved state and turns the repository's
 * message, conversation, sync and session flows into eagerly shared StateFlows. It keeps private
 * MutableStateFlows for errors, notices, busy flags, pins, readers, contacts, typing users and
 * slow mode. User actions launch coroutines in viewModelScope that call ChatRepository and send
 * failures to the error flow. Flags such as busy, mediaPreparing, reporting and contactActionBusy
 * drop repeat requests until the running job ends. Typing, join, pin, hotspot and slow-mode events
 * are collected from init onward, and onCleared stops recording, playback and typing and
 * unregisters the active conversation.
 */
package com.telvania.chat.ui.chat

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.call.CallManager
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.ConversationPreferencesRequest
import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.data.api.MessageHotspot
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.api.MessageReader
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.TypingEvent
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.data.sync.MentionRules
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.media.VoiceMessageController
import com.telvania.chat.media.VoicePlayer
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ChatViewModel @Inject constructor(
    savedState: SavedStateHandle,
    internal val repository: ChatRepository,
    private val session: SessionRepository,
    private val recorder: VoiceMessageController,
    private val voicePlayer: VoicePlayer,
    private val calls: CallManager,
) : ViewModel() {
    /**
     * Throws when saved state holds no "id" argument, so the view model cannot exist without a
     * conversation.
     */
    val conversationId: String = checkNotNull(savedState["id"])
    /**
     * Eager sharing starts collecting at construction, so .value holds the latest list before any
     * UI subscribes; the empty list is only the seed.
     */
    val messages = repository.messages(conversationId).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Maps the stored entity to the API model so the role, slow-mode and group-setting checks
     * below read one shape; null means either nothing emitted yet or no stored conversation.
     */
    val conversation = repository.conversation(conversationId)
        .map { entity -> entity?.let { it.toApi() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val megaSyncState = repository.megaSyncState(conversationId).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val messageSyncing = repository.messageSyncing(conversationId).stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * A second collection of the same conversation flow, reduced to a Long where 0 means nothing
     * pruned locally; loadOlder uses it as the paging cursor when no loaded message has a positive
     * seq.
     */
    val localPrunedSeq = repository.conversation(conversationId)
        .map { it?.localPrunedSeq ?: 0L }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
    val conversations = repository.conversations()
        .map { list -> list.map { it.toApi() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Null until the session emits; every role lookup below matches member ids against this, so
     * before it loads the user has no role.
     */
    val me = session.user.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val voiceState = recorder.state
    val playback = voicePlayer.state
    /**
     * Internal so other code in the module can set it; the UI clears it through clearError.
     */
    internal val _error = MutableStateFlow<String?>(null); val error = _error.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null); val notice = _notice.asStateFlow()
    internal val _joinNotices = MutableStateFlow<List<GroupJoinNotice>>(emptyList())
    val joinNotices = _joinNotices.asStateFlow()
    private val _reporting = MutableStateFlow(false); val reporting = _reporting.asStateFlow()
    private val _busy = MutableStateFlow(false); val busy = _busy.asStateFlow()
    private val _mediaPreparing = MutableStateFlow(false); val mediaPreparing = _mediaPreparing.asStateFlow()
    private val _historySyncing = MutableStateFlow(false); val historySyncing = _historySyncing.asStateFlow()
    private val _hotspots = MutableStateFlow<List<MessageHotspot>>(emptyList())
    val hotspots = _hotspots.asStateFlow()
    private val _hotspotWindowSeconds = MutableStateFlow(0L)
    val hotspotWindowSeconds = _hotspotWindowSeconds.asStateFlow()
    /**
     * Starts true so the UI may offer older history; only a successful loadOlder changes it.
     */
    private val _hasMore = MutableStateFlow(true); val hasMore = _hasMore.asStateFlow()
    internal val _composer = MutableStateFlow(ComposerState()); val composer = _composer.asStateFlow()
    private val _forwarding = MutableStateFlow<MessageEntity?>(null); val forwarding = _forwarding.asStateFlow()
    private val _forwardTargets = MutableStateFlow<Set<String>>(emptySet()); val forwardTargets = _forwardTargets.asStateFlow()
    /**
     * Set only by mentionAllText for group owners and admins. It is cleared when the text loses
     * the all-mention, when an edit starts, on cancelComposer and after a successful send, and
     * send rechecks role and text before using it.
     */
    internal var mentionAllRequested = false
    /**
     * User ids picked through mentionText. They are passed to MentionRules.resolve on send and
     * replaced by a new empty set only after a successful send.
     */
    internal var mentionIds = mutableSetOf<String>()
    private val _pins = MutableStateFlow<List<MessagePin>>(emptyList()); val pins = _pins.asStateFlow()
    private val _readers = MutableStateFlow<List<MessageReader>?>(null); val readers = _readers.asStateFlow()
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList()); val contacts = _contacts.asStateFlow()
    private val _contactRelationsKnown = MutableStateFlow(false)
    val contactRelationsKnown = _contactRelationsKnown.asStateFlow()
    private val _incomingFriendRequests = MutableStateFlow<List<FriendRequest>>(emptyList())
    val incomingFriendRequests = _incomingFriendRequests.asStateFlow()
    private val _outgoingFriendRequests = MutableStateFlow<List<FriendRequest>>(emptyList())
    val outgoingFriendRequests = _outgoingFriendRequests.asStateFlow()
    private val _contactActionBusy = MutableStateFlow(false)
    val contactActionBusy = _contactActionBusy.asStateFlow()
    private val _typingUsers = MutableStateFlow<Set<String>>(emptySet()); val typingUsers = _typingUsers.asStateFlow()
    /**
     * One expiry job per remote user id; a new event for the same user cancels the old job so its
     * 5-second timer restarts.
     */
    private val typingJobs = mutableMapOf<String, Job>()
    /**
     * ISO-8601 instant before which this user may not send. It is compared through epochMillis,
     * and a string that fails to parse counts as absent.
     */
    private val _slowModeUntil = MutableStateFlow<String?>(null)
    val slowModeUntil = _slowModeUntil.asStateFlow()
    internal var joinNoticeSequence = 0L
    /**
     * True while a typing-started signal is recorded as sent, so onComposerInput sends the start
     * once per burst and stopTyping sends a stop only when needed.
     */
    private var outgoingTyping = false
    private var outgoingTypingJob: Job? = null
    /**
     * lastMarked is the highest seq requested as read, and completedReadSeq is the highest the
     * repository accepted; markReadJob is the single loop that closes the gap between them.
     */
    private var lastMarked = 0L
    private var completedReadSeq = 0L
    private var markReadJob: Job? = null

    init {
        // onCleared sets the active conversation back to null.
        repository.setActiveConversation(conversationId)
        // The initial load and the conversation refresh run one after the other; a failed load is
        // shown, while a failed refresh is ignored.
        viewModelScope.launch {
            runCatching { repository.loadInitialMessages(conversationId) }
                .onFailure { _error.value = it.userMessage() }
            runCatching { repository.refreshConversations() }
        }
        viewModelScope.launch { refreshPins() }
        // Each event stream gets its own coroutine so one collector does not hold up the others;
        // all end when viewModelScope is cancelled.
        viewModelScope.launch { repository.typingEvents.collect(ChatViewModelTypingCollector(this@ChatViewModel)) }
        viewModelScope.launch { repository.typingResets.collect(ChatViewModelClearTypingCollector(this@ChatViewModel)) }
        viewModelScope.launch { repository.memberJoinedEvents.collect(GroupJoinCollector(this@ChatViewModel)) }
        viewModelScope.launch { repository.pinRefreshEvents.collect(ChatViewModelRefreshPinsCollector(this@ChatViewModel)) }
        viewModelScope.launch { repository.hotspotRefreshEvents.collect(ChatViewModelRefreshHotspotsCollector(this@ChatViewModel)) }
        viewModelScope.launch {
            repository.slowModeEvents.collect { event ->
                // Slow mode of another conversation leaves this one as it is.
                if (event.conversationId != conversationId) return@collect
                // Owners and admins are exempt only when the conversation has slowModeExemptAdmins
                // set; the role comes from the member matching the current user.
                val conversation = conversation.value
                val role = conversation?.members?.firstOrNull { it.user.id == me.value?.id }?.role
                val exempt = conversation?.slowModeExemptAdmins == true &&
                    (role == "OWNER" || role == "ADMIN")
                if (!exempt) {
                    val current = epochMillis(_slowModeUntil.value)
                    val next = epochMillis(event.nextMessageAt)
                    // The deadline only moves later: a parseable event time is taken when nothing
                    // parseable is stored (current is null, so the let yields null, which is !=
                    // false) or when it is strictly later. With 10:00:05 stored, an event for
                    // 10:00:03 is dropped.
                    if (next != null && current?.let { next > it } != false) _slowModeUntil.value = event.nextMessageAt
                }
            }
        }
    }

    fun refreshProfile() {
        viewModelScope.launch {
            runCatching { session.refreshProfile() }
                .onFailure { _error.value = it.userMessage() }
        }
    }

    fun loadOlder() {
        // While a page loads, further calls are ignored, so repeated scroll callbacks start at
        // most one request.
        if (_busy.value) return
        // Pages from the smallest positive seq in the loaded list; non-positive seqs are never
        // used as a cursor. Loaded seqs [0, 41, 57] give 41.
        val oldest = messages.value.asSequence()
            .filter { it.seq > 0 }
            .minOfOrNull { it.seq }
            ?: run {
                // A boundary of 0 or less means there is nothing to page from, so the call does
                // nothing; a boundary of 120 gives cursor 121.
                val purgedBefore = localPrunedSeq.value
                if (purgedBefore <= 0L) return
                // 没有已加载的消息时，从本地清理边界的下一条继续翻页；Long.MAX_VALUE 不再加一
                if (purgedBefore == Long.MAX_VALUE) purgedBefore else purgedBefore + 1
            }
        viewModelScope.launch {
            _busy.value = true
            // The Boolean from repository.loadOlder becomes hasMore. On failure hasMore keeps its
            // value, and busy is still cleared because runCatching holds the error.
            runCatching { repository.loadOlder(conversationId, oldest) }
                .onSuccess { _hasMore.value = it }
                .onFailure { _error.value = it.userMessage() }
            _busy.value = false
        }
    }

    fun syncCompleteHistory() {
        // Reruns the initial load as a full sync, guarded by historySyncing. On success it shows a
        // notice and calls markRead against the current message list.
        if (_historySyncing.value) return
        viewModelScope.launch {
            _historySyncing.value = true
            runCatching { repository.loadInitialMessages(conversationId) }
                .onSuccess {
                    _notice.value = "完整历史同步完成"
                    markRead()
                }
                .onFailure { _error.value = it.userMessage() }
            _historySyncing.value = false
        }
    }

    fun refreshHotspots() {
        viewModelScope.launch {
            runCatching { repository.hotspots(conversationId) }
                .onSuccess {
                    // Items and window size are stored from the same response, so they describe
                    // the same window.
                    _hotspots.value = it.items
                    _hotspotWindowSeconds.value = it.windowSeconds
                }
                .onFailure { _error.value = it.userMessage() }
        }
    }

    fun markRead() {
        // 只取已发送且非抽样消息中的最大服务端序号
        val latest = messages.value
            .filter { it.status == "SENT" && !it.sampled }
            .maxOfOrNull { it.seq }
            ?: return
        // MEGA 会话只上报已同步到本地的序号
        val readable = if (conversation.value?.deliveryMode == "MEGA") {
            // Missing sync state counts as 0. With latest 80 and syncedSeq 50 the target is 50,
            // and with no sync state nothing is reported.
            minOf(latest, megaSyncState.value?.syncedSeq ?: 0L)
        } else latest
        // Non-positive and non-advancing targets are skipped, so repeated calls with the same list
        // make no request.
        if (readable <= 0 || readable <= lastMarked) return
        lastMarked = readable
        // lastMarked is raised before this check, so a running loop picks up the new target on its
        // next pass instead of a second job starting.
        if (markReadJob?.isActive == true) return
        markReadJob = viewModelScope.launch {
            // 请求期间若收到更高序号，循环会继续上报
            while (completedReadSeq < lastMarked) {
                // Takes a snapshot so a raise of lastMarked during the request can be told apart
                // from this round's target afterwards.
                val target = lastMarked
                // After a rollback lastMarked equals completedReadSeq, so the loop ends until the
                // next markRead call. Target 90 failing with 70 completed sets lastMarked to 70
                // and stops.
                try {
                    repository.markRead(conversationId, target)
                    completedReadSeq = target
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // 失败时只回滚本轮挑选的序号；期间已有更高序号时继续尝试
                    if (lastMarked == target) lastMarked = completedReadSeq
                }
            }
        }
    }

    fun send(text: String, onSent: () -> Unit = {}) {
        // Typing stops even when a check below refuses the send.
        stopTyping()
        val editing = _composer.value.editing
        if (editing == null) {
            val now = System.currentTimeMillis()
            val slowModeUntil = _slowModeUntil.value
            val nextMessageAt = conversation.value?.members
                ?.firstOrNull { it.user.id == me.value?.id }
                ?.nextMessageAt
            // Picks the latest still-future deadline from the local slow-mode value and the
            // member's nextMessageAt; unparseable values rank as Long.MIN_VALUE and never block.
            // With local 10:00:05, member 10:00:09 and now 10:00:06, the member value is active
            // and the send is refused.
            val active = listOfNotNull(slowModeUntil, nextMessageAt)
                .filter { (epochMillis(it) ?: Long.MIN_VALUE) > now }
                .maxByOrNull { epochMillis(it) ?: Long.MIN_VALUE }
            if (active != null) {
                _error.value = "慢速模式限制中，请稍后再发言"
                return
            }
        }
        val conversation = conversation.value
        val role = conversation?.members?.firstOrNull { it.user.id == me.value?.id }?.role
        // Mute and link rules bind only non-admin members of groups; a missing or non-group
        // conversation skips them.
        if (conversation?.type == "GROUP" && role != "OWNER" && role != "ADMIN") {
            if (conversation.allMuted) {
                _error.value = "群主已开启全员禁言，普通成员暂时不能发送消息"
                return
            }
            if (!conversation.linkMessagesEnabled && MessageRules.containsHttpUrl(text)) {
                _error.value = "群主已禁止普通成员发送链接"
                return
            }
        }
        val reply = _composer.value.replyTo
        // Mentions are resolved from the text against the current members plus the ids picked
        // through mentionText.
        val mentions = MentionRules.resolve(text, conversation?.members.orEmpty(), mentionIds)
        // An all-mention needs a new message, an owner or admin role, a request through
        // mentionAllText, and the all-mention still in the text.
        val mentionAll = editing == null
            && (role == "OWNER" || role == "ADMIN")
            && mentionAllRequested
            && MentionRules.containsAll(text)
        // editing, reply, mentions and mentionAll are captured before launch, so composer changes
        // during the request do not alter what is sent.
        viewModelScope.launch {
            runCatching {
                if (editing != null) {
                    repository.edit(editing, text)
                } else {
                    repository.sendText(conversationId, text, reply, mentions, mentionAll)
                }
            }.onSuccess {
                // State is cleared only on success, so a failed send keeps the reply target, edit
                // target and picked mentions for another try; local slow mode starts only for new
                // messages.
                mentionIds = mutableSetOf()
                mentionAllRequested = false
                _composer.value = ComposerState()
                onSent()
                if (editing == null) startLocalSlowMode()
            }.onFailure { _error.value = it.userMessage() }
        }
    }
    /**
     * Parses an ISO-8601 instant to epoch milliseconds; null input or a parse failure gives null.
     */
    private fun epochMillis(value: String?): Long? = value?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
    }

    internal fun updateSlowModeUntil(value: String) {
        // An unparseable value is ignored, and with nothing stored current is Long.MIN_VALUE, so
        // any valid value is taken. A stored 10:00:30 that is already past at 10:01 is replaced
        // even by 10:00:20.
        val next = epochMillis(value) ?: return
        val current = epochMillis(_slowModeUntil.value) ?: Long.MIN_VALUE
        // 只接受不早于当前值的截止时间；当前值已过期时直接覆盖
        if (next >= current || current <= System.currentTimeMillis()) {
            _slowModeUntil.value = value
        }
    }

    /**
     * Starts the cooldown locally after a successful send, only for groups with positive
     * slowModeSeconds and non-exempt users. With 30 seconds the deadline becomes now plus 30
     * seconds, which updateSlowModeUntil accepts unless a later deadline is still running.
     */
    internal fun startLocalSlowMode() {
        val conversation = conversation.value ?: return
        if (conversation.type != "GROUP" || conversation.slowModeSeconds <= 0) return
        val role = conversation.members.firstOrNull { it.user.id == me.value?.id }?.role
        if (conversation.slowModeExemptAdmins && (role == "OWNER" || role == "ADMIN")) return
        updateSlowModeUntil(Instant.now().plusSeconds(conversation.slowModeSeconds).toString())
    }
    fun startReply(message: MessageEntity) {
        // Revoked or moderated messages cannot be replied to; the fresh ComposerState holds only
        // the reply, so any edit in progress is dropped.
        if (message.revokedAt == null && message.moderatedAt == null) _composer.value = ComposerState(replyTo = message)
    }
    fun startEdit(message: MessageEntity) {
        // Only live TEXT messages are editable; mentionAllRequested is reset because send never
        // sends an all-mention for an edit.
        if (message.revokedAt == null && message.moderatedAt == null && message.type == "TEXT") {
            mentionAllRequested = false
            _composer.value = ComposerState(editing = message)
        }
    }
    fun cancelComposer() {
        mentionAllRequested = false
        _composer.value = ComposerState()
        stopTyping()
    }

    fun onComposerInput(text: String) {
        // The all-mention request is dropped as soon as the text no longer contains it, even in a
        // dissolved conversation where no typing signal is sent.
        if (mentionAllRequested && !MentionRules.containsAll(text)) mentionAllRequested = false
        if (conversation.value?.dissolvedAt != null) return
        if (text.isBlank()) { stopTyping(); return }
        // If repository.sendTyping returns false, outgoingTyping stays false and the next
        // keystroke tries again.
        if (!outgoingTyping) outgoingTyping = repository.sendTyping(conversationId, true)
        outgoingTypingJob?.cancel()
        // Each keystroke restarts a 3-second idle timer that sends the stop signal when it runs
        // out.
        outgoingTypingJob = viewModelScope.launch { delay(3_000); stopTyping() }
    }

    /**
     * Cancels the idle timer and sends a stop only when a start was recorded, so repeated calls
     * send at most one stop.
     */
    private fun stopTyping() {
        outgoingTypingJob?.cancel(); outgoingTypingJob = null
        if (outgoingTyping) repository.sendTyping(conversationId, false)
        outgoingTyping = false
    }

    internal fun onTypingEvent(event: TypingEvent) {
        // Cancelling the old timer first lets a stop event remove a pending timer and lets a start
        // event reset the window; start events at 0 s and 4 s keep the user shown until 9 s.
        typingJobs.remove(event.userId)?.cancel()
        if (!event.typing) { _typingUsers.value -= event.userId; return }
        _typingUsers.value += event.userId
        typingJobs[event.userId] = viewModelScope.launch {
            delay(5_000)
            // The job removes its own map entry before dropping the user from the set.
            typingJobs.remove(event.userId)
            _typingUsers.value -= event.userId
        }
    }

    fun clearTransientInput() {
        clearTypingUsers()
    }

    /**
     * Clears both remote typing indicators and this user's own outgoing signal.
     */
    internal fun clearTypingUsers() {
        typingJobs.values.forEach(Job::cancel)
        typingJobs.clear()
        _typingUsers.value = emptySet()
        stopTyping()
    }

    /**
     * Suspends until the pins are fetched; failures go to the error flow, so callers such as
     * togglePin see no exception from this call.
     */
    internal suspend fun refreshPins() {
        runCatching { repository.messagePins(conversationId) }
            .onSuccess { _pins.value = it }
            .onFailure { _error.value = it.userMessage() }
    }

    fun togglePin(message: MessageEntity) {
        // Pinned state comes from the last fetched pin list; a moderated message can still be
        // unpinned but not pinned.
        val pinned = _pins.value.any { it.message.id == message.id }
        if (!pinned && message.moderatedAt != null) return
        viewModelScope.launch {
            runCatching {
                repository.setMessagePinned(conversationId, message.id, !pinned)
                // Pins are refetched after the change instead of edited locally.
                refreshPins()
            }.onFailure { _error.value = it.userMessage() }
        }
    }

    fun showReaders(message: MessageEntity) {
        val conversation = conversation.value
        val role = conversation?.members?.firstOrNull { it.user.id == me.value?.id }?.role
        // In groups with read receipts off, or limited to admins when the user is not one, readers
        // is cleared and no request is made; other conversation types and a missing conversation
        // still request.
        if (conversation?.type == "GROUP" && (!conversation.readReceiptsEnabled || (conversation.readReceiptsAdminsOnly && role != "OWNER" && role != "ADMIN"))) {
            _readers.value = null
            return
        }
        // Goes through the launch helper, so a failure reaches the error flow and readers keeps
        // its previous value.
        launch { _readers.value = repository.messageReaders(conversationId, message.id) }
    }
    fun dismissReaders() { _readers.value = null }
    fun updatePreferences(pinned: Boolean, doNotDisturb: Boolean) {
        launch {
            repository.updateConversationPreferences(
                conversationId,
                ConversationPreferencesRequest(pinned, doNotDisturb),
            )
        }
    }
    fun loadContacts() {
        launch { _contacts.value = repository.contacts() }
    }

    /**
     * All three lists are fetched before any is written, so a failure publishes nothing partial;
     * relations are marked known only after all three arrive.
     */
    private suspend fun refreshContactRelations() {
        val contacts = repository.contacts()
        val incoming = repository.friendRequests("incoming")
        val outgoing = repository.friendRequests("outgoing")
        _contacts.value = contacts
        _incomingFriendRequests.value = incoming
        _outgoingFriendRequests.value = outgoing
        _contactRelationsKnown.value = true
    }

    fun loadContactRelations() {
        // Shares contactActionBusy with the friend-request actions, so loading and changing
        // relations never overlap.
        if (_contactActionBusy.value) return
        _contactActionBusy.value = true
        viewModelScope.launch {
            runCatching { refreshContactRelations() }
                .onFailure {
                    _contactRelationsKnown.value = false
                    _error.value = it.userMessage()
                }
            _contactActionBusy.value = false
        }
    }

    /**
     * Runs a friend-request action, then reloads contacts and both request lists. The notice
     * follows the returned request: acceptedNotice when its status is ACCEPTED, otherwise
     * successNotice. A failure in the action or the reload marks relations unknown.
     */
    private fun updateContactRelation(
        action: suspend () -> FriendRequest,
        successNotice: String,
        acceptedNotice: String = successNotice,
    ) {
        if (_contactActionBusy.value) return
        _contactActionBusy.value = true
        viewModelScope.launch {
            runCatching {
                val request = action()
                refreshContactRelations()
                request
            }.onSuccess { request ->
                _notice.value = if (request.status == "ACCEPTED") acceptedNotice else successNotice
            }.onFailure {
                _contactRelationsKnown.value = false
                _error.value = it.userMessage()
            }
            _contactActionBusy.value = false
        }
    }

    /**
     * When the returned request is already ACCEPTED, the accepted notice replaces the sent notice.
     */
    fun sendFriendRequest(userId: String) = updateContactRelation(
        action = { repository.sendFriendRequest(userId) },
        successNotice = "好友申请已发送",
        acceptedNotice = "你们已经是好友，可以正常聊天",
    )
    fun acceptFriendRequest(requestId: String) = updateContactRelation(
        action = { repository.acceptFriendRequest(requestId) },
        successNotice = "已添加好友",
    )
    fun sendContact(onSuccess: () -> Unit) {
        viewModelScope.launch {
            // Sends the signed-in user's own card; without a current user an error is shown and
            // nothing is sent.
            val contact = session.currentUser() ?: run {
                _error.value = "请先登录后再发送名片"
                return@launch
            }
            runCatching { repository.sendContactCard(conversationId, contact.id) }
                .onSuccess { onSuccess() }
                .onFailure { _error.value = it.userMessage() }
        }
    }
    fun sendLink(url: String, title: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            runCatching { repository.sendLinkCard(conversationId, url, title) }
                .onSuccess { onSuccess() }
                .onFailure { _error.value = it.userMessage() }
        }
    }

    fun revoke(message: MessageEntity) {
        launch { repository.revoke(message) }
    }
    fun report(
        message: MessageEntity,
        category: String,
        description: String,
        onSuccess: () -> Unit,
    ) {
        // Ignored while a report is in flight and for already moderated messages.
        if (_reporting.value || message.moderatedAt != null) return
        viewModelScope.launch {
            _reporting.value = true
            runCatching { repository.report(message, category, description) }
                .onSuccess { _notice.value = "举报已提交"; onSuccess() }
                .onFailure { _error.value = it.userMessage() }
            _reporting.value = false
        }
    }
    fun react(message: MessageEntity, emoji: String) {
        if (message.moderatedAt != null) return
        // Adds the reaction unless the current user already has this emoji on the stored message,
        // otherwise removes it.
        val add = message.toApi().reactions.none { it.emoji == emoji && it.userIds.contains(me.value?.id) }
        launch { repository.react(message, emoji, add) }
    }
    fun beginForward(message: MessageEntity) {
        // Starting a forward clears targets chosen for any earlier message.
        if (message.revokedAt == null && message.moderatedAt == null) { _forwarding.value = message; _forwardTargets.value = emptySet() }
    }
    fun toggleForwardTarget(id: String) { val v = _forwardTargets.value; _forwardTargets.value = if (id in v) v - id else v + id }
    fun cancelForward() { _forwarding.value = null }
    /**
     * On failure the forwarding message stays set, so the same targets can be confirmed again.
     */
    fun confirmForward() {
        val message = _forwarding.value ?: return
        val targets = _forwardTargets.value.toList()
        viewModelScope.launch {
            runCatching { repository.forward(message, targets) }
                .onSuccess { _forwarding.value = null }
                .onFailure { _error.value = it.userMessage() }
        }
    }

    /**
     * Only group owners and admins can add the all-mention; others get the text back unchanged
     * with no request recorded.
     */
    fun mentionAllText(current: String): String {
        val conversation = conversation.value ?: return current
        val role = conversation.members.firstOrNull { it.user.id == me.value?.id }?.role
        if (conversation.type == "GROUP" && (role == "OWNER" || role == "ADMIN")) {
            mentionAllRequested = true
            return MentionRules.appendAll(current)
        }
        return current
    }

    fun mentionText(current: String, user: PublicUser): String {
        mentionIds += user.id
        return MentionRules.append(current, user)
    }
    /**
     * Every media send, voice included, shares the mediaPreparing flag, so only one runs at a
     * time.
     */
    fun sendAttachment(uri: Uri, image: Boolean) = launchMedia { repository.sendAttachment(conversationId, uri, image) }
    fun sendVideo(uri: Uri, asFile: Boolean = false) = launchMedia { repository.sendVideo(conversationId, uri, asFile) }
    fun sendAudio(uri: Uri) = launchMedia { repository.sendAudio(conversationId, uri) }
    fun updateAutoDelete(mode: String, seconds: Long?) {
        launch { repository.updateAutoDelete(conversationId, mode, seconds) }
    }
    fun retry(message: MessageEntity) {
        // Runs without a coroutine, keyed by the message's client id.
        repository.retry(message.clientMsgId)
    }
    fun startRecording() {
        voicePlayer.stop()
        recorder.start()
    }
    fun finishRecording() {
        recorder.finish()
    }
    fun cancelRecording() {
        recorder.cancel()
    }
    fun toggleRecordingPreview() {
        recorder.togglePreview()
    }
    fun clearRecordingError() {
        recorder.clearError()
    }
    fun sendVoice() {
        // 只有发送成功后才清除录音草稿，失败时保留供再次发送
        if (_mediaPreparing.value) return
        // Only a finished draft can be sent; without one the call does nothing.
        val draft = voiceState.value.draft ?: return
        viewModelScope.launch {
            _mediaPreparing.value = true
            runCatching { repository.sendVoice(conversationId, draft.file, draft.durationMs) }
                .onSuccess { recorder.clearDraft() }
                .onFailure { _error.value = it.userMessage() }
            _mediaPreparing.value = false
        }
    }
    fun toggleVoice(message: MessageEntity) {
        if (message.moderatedAt == null) voicePlayer.toggle(message)
    }
    fun seekVoice(fraction: Float) {
        voicePlayer.seek(fraction)
    }
    fun clearVoiceError() {
        voicePlayer.clearError()
    }
    fun startCall(type: String) {
        // Recording and playback stop before the call starts.
        recorder.stopAll()
        voicePlayer.stop()
        calls.startOutgoing(conversationId, type)
    }
    fun clearError() { _error.value = null }
    fun clearNotice() { _notice.value = null }
    /**
     * Moderated messages are not downloaded; a message without a MIME type is handed over as a
     * generic binary type.
     */
    fun download(message: MessageEntity, ready: (File, String) -> Unit) {
        if (message.moderatedAt != null) return
        viewModelScope.launch {
            runCatching { repository.download(message) }
            .onSuccess { ready(it, message.mimeType ?: "application/octet-stream") }
            .onFailure { _error.value = it.userMessage() }
        }
    }

    /**
     * Drops the request while another media job runs; the flag is cleared even on failure because
     * runCatching holds the error.
     */
    private fun launchMedia(block: suspend () -> Unit) {
        if (_mediaPreparing.value) return
        viewModelScope.launch {
            _mediaPreparing.value = true
            runCatching { block() }.onFailure { _error.value = it.userMessage() }
            _mediaPreparing.value = false
        }
    }

    /**
     * Runs block in viewModelScope and sends any failure to the error flow; with no busy flag,
     * calls can overlap.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { runCatching { block() }.onFailure { _error.value = it.userMessage() } }
    }
    /**
     * Releases recorder, player and typing state and unregisters the active conversation before
     * calling super.
     */
    override fun onCleared() {
        recorder.stopAll()
        voicePlayer.stop()
        stopTyping()
        clearTypingUsers()
        repository.setActiveConversation(null)
        super.onCleared()
    }
}
