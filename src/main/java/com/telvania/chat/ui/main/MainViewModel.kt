/*
 * Drives the main chat screen by turning repository calls into one MainUiState flow, with the
 * conversation list exposed as a separate flow. Each loader launches in viewModelScope and keeps
 * its Job, so calling it again cancels the earlier run first. Repository work is wrapped in
 * attempt, which turns exceptions into a Result. Realtime events from the repository trigger
 * narrow reloads. User actions go through action, which sets busy, clears the error and runs a
 * success callback. Group creation is two steps: after a failed avatar upload the new group's id
 * stays in state until the user retries or skips.
 */
package com.telvania.chat.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationPreferencesRequest
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    internal val repository: ChatRepository,
) : ViewModel() {
    /**
     * Eagerly starts collecting at construction and keeps going for the scope's lifetime. That
     * keeps value current even with no UI subscriber, which createDirect relies on. The value is
     * an empty list until the repository first emits.
     */
    val conversations: StateFlow<List<Conversation>> = repository.conversations()
        .map { entities -> entities.map { it.toApi() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Every update copies the current state, so each writer changes only the fields it names and
     * leaves the rest as they were.
     */
    private val _state = MutableStateFlow(MainUiState())
    val state = _state.asStateFlow()
    /**
     * Each slot holds the latest run of one loader. The loader cancels that run before starting a
     * new one, so a repeated call replaces the earlier fetch of the same kind.
     */
    private var refreshJob: Job? = null
    private var searchJob: Job? = null
    private var noticesJob: Job? = null
    private var invitationsJob: Job? = null
    private var friendshipsJob: Job? = null
    private var conversationRefreshJob: Job? = null

    /**
     * Loads everything once, then reacts to three event streams. A contact event reloads both
     * friendships and the conversation list.
     */
    init {
        repository.startRealtime()
        refresh()
        viewModelScope.launch { repository.invitationEvents.collect { refreshInvitations() } }
        viewModelScope.launch {
            repository.contactEvents.collect {
                refreshFriendships()
                refreshConversationList()
            }
        }
        viewModelScope.launch { repository.noticeEvents.collect { refreshNotices() } }
    }

    /**
     * Notices load in their own job. The invitation, friendship and conversation jobs are
     * cancelled here because this full load fetches the same data again.
     */
    fun refresh() {
        refreshNotices()
        refreshJob?.cancel()
        invitationsJob?.cancel()
        friendshipsJob?.cancel()
        conversationRefreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // attempt runs inside each async, so a failing fetch returns a failed Result instead
            // of throwing. Otherwise one failure would cancel its sibling fetches and the whole
            // launch.
            val conversations = async { attempt { repository.refreshConversations() } }
            val contacts = async { attempt { repository.contacts() } }
            val invitations = async { attempt { repository.invitations() } }
            val incoming = async { attempt { repository.friendRequests("incoming") } }
            val outgoing = async { attempt { repository.friendRequests("outgoing") } }

            // The success value is unused because the list on screen comes from the conversations
            // flow. The awaits run in a fixed order and each failure overwrites error, so if
            // several fetches fail, the message from the last one awaited is shown.
            conversations.await().onFailure(::showError)
            contacts.await().onSuccess { result -> _state.value = _state.value.copy(contacts = result) }.onFailure(::showError)
            invitations.await().onSuccess { result -> _state.value = _state.value.copy(invitations = result) }.onFailure(::showError)
            incoming.await().onSuccess { result -> _state.value = _state.value.copy(incomingFriendRequests = result) }.onFailure(::showError)
            outgoing.await().onSuccess { result -> _state.value = _state.value.copy(outgoingFriendRequests = result) }.onFailure(::showError)
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * A failure here replaces any error currently on screen.
     */
    fun refreshNotices() {
        noticesJob?.cancel()
        noticesJob = viewModelScope.launch {
            attempt { repository.notices() }
                .onSuccess { _state.value = _state.value.copy(notices = it) }
                .onFailure(::showError)
        }
    }

    /**
     * Only a success changes state. A failure keeps the previous invitations and leaves error
     * untouched.
     */
    fun refreshInvitations() {
        invitationsJob?.cancel()
        invitationsJob = viewModelScope.launch {
            attempt { repository.invitations() }
                .onSuccess { result -> _state.value = _state.value.copy(invitations = result) }
        }
    }

    /**
     * A blank query shows a fixed message and launches nothing, so an earlier search still in
     * flight keeps running. searched is reset before the request and set true only on success.
     * busy is cleared on both success and failure.
     */
    fun search(query: String) {
        if (query.isBlank()) return showError("请输入 5 位用户 ID 或完整用户名")
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _state.value = _state.value.copy(searched = false, busy = true, error = null)
            attempt { repository.searchExact(query) }
                .onSuccess { _state.value = _state.value.copy(searchResults = it, searched = true) }
                .onFailure(::showError)
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Same concurrent pattern as refresh, limited to contacts and both request directions, and
     * busy is never touched.
     */
    internal fun refreshFriendships() {
        friendshipsJob?.cancel()
        friendshipsJob = viewModelScope.launch {
            val contacts = async { attempt { repository.contacts() } }
            val incoming = async { attempt { repository.friendRequests("incoming") } }
            val outgoing = async { attempt { repository.friendRequests("outgoing") } }
            contacts.await().onSuccess { result -> _state.value = _state.value.copy(contacts = result) }.onFailure(::showError)
            incoming.await().onSuccess { result -> _state.value = _state.value.copy(incomingFriendRequests = result) }.onFailure(::showError)
            outgoing.await().onSuccess { result -> _state.value = _state.value.copy(outgoingFriendRequests = result) }.onFailure(::showError)
        }
    }

    /**
     * Used by contact events and by accepting a friend request.
     */
    private fun refreshConversationList() {
        conversationRefreshJob?.cancel()
        conversationRefreshJob = viewModelScope.launch { attempt { repository.refreshConversations() }.onFailure(::showError) }
    }

    /**
     * These actions refresh friendships afterwards because each one changes contacts or pending
     * requests. Accepting also reloads conversations.
     */
    fun sendFriendRequest(userId: String) = action({ repository.sendFriendRequest(userId) }) { refreshFriendships() }

    fun acceptFriendRequest(id: String) = action({ repository.acceptFriendRequest(id) }) {
        refreshFriendships()
        refreshConversationList()
    }

    fun declineFriendRequest(id: String) = action({ repository.declineFriendRequest(id) }) { refreshFriendships() }

    fun deleteContact(userId: String) = action({ repository.deleteContact(userId) }) { refreshFriendships() }

    /**
     * Each preference call sends a request with only one named field set. Nothing is reloaded on
     * success.
     */
    fun setPinned(id: String, pinned: Boolean) = action({ repository.updateConversationPreferences(id, ConversationPreferencesRequest(pinned = pinned)) }) {}

    fun setDoNotDisturb(id: String, enabled: Boolean) = action({ repository.updateConversationPreferences(id, ConversationPreferencesRequest(doNotDisturb = enabled)) }) {}

    fun setHidden(id: String, hidden: Boolean) = action({ repository.updateConversationPreferences(id, ConversationPreferencesRequest(hidden = hidden)) }) {}

    fun setArchived(id: String, archived: Boolean) = action({ repository.updateConversationPreferences(id, ConversationPreferencesRequest(archived = archived)) }) {}

    fun clearConversation(id: String, scope: String = "FOR_ME") = action({ repository.clearConversation(id, scope) }) {}

    fun deleteConversation(id: String) = action({ repository.deleteConversation(id) }) {}

    /**
     * Reuses an existing conversation before creating a new one. For example, if the current list
     * has a DIRECT conversation whose members include user "u1", open gets that conversation's id
     * and no request is sent. Otherwise the conversation is created through action and its id is
     * opened.
     */
    fun createDirect(userId: String, open: (String) -> Unit) {
        conversations.value.firstOrNull { it.type == "DIRECT" && it.members.any { member -> member.user.id == userId } }?.let {
            return open(it.id)
        }
        action({ repository.createDirect(userId) }) { open(it.id) }
    }

    /**
     * A blank title shows a message. A pending created group or a busy state returns silently, so
     * a second tap cannot create a duplicate group.
     */
    fun createGroup(title: String, members: List<String>, avatar: android.net.Uri?, open: (String) -> Unit) {
        if (title.isBlank()) return showError("请输入群名称")
        if (_state.value.createdGroupId != null || _state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null, groupAvatarFailed = false)
            val conversation = attempt { repository.createGroup(title, members) }.getOrElse {
                showError(it)
                _state.value = _state.value.copy(busy = false)
                return@launch
            }
            // Recorded before the avatar step, so the id survives if the upload fails.
            _state.value = _state.value.copy(createdGroupId = conversation.id)
            if (avatar == null) {
                _state.value = _state.value.copy(busy = false, createdGroupId = null)
                open(conversation.id)
            } else uploadCreatedGroupAvatar(conversation.id, avatar, open)
        }
    }

    /**
     * Works only after a failed avatar upload for a group that is still pending, and not while
     * another operation is busy.
     */
    fun retryCreatedGroupAvatar(avatar: android.net.Uri, open: (String) -> Unit) {
        val groupId = _state.value.createdGroupId ?: return
        if (!_state.value.groupAvatarFailed || _state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            uploadCreatedGroupAvatar(groupId, avatar, open)
        }
    }

    /**
     * Leaves the group without an avatar, clears the pending state and opens the group.
     */
    fun skipCreatedGroup(open: (String) -> Unit) {
        val groupId = _state.value.createdGroupId ?: return
        if (!_state.value.groupAvatarFailed || _state.value.busy) return
        _state.value = _state.value.copy(createdGroupId = null, groupAvatarFailed = false, error = null)
        open(groupId)
    }

    /**
     * Callers set busy true before calling this, and both outcomes set it back to false. A failure
     * keeps groupId and raises groupAvatarFailed, which is exactly what retry and skip check.
     */
    private suspend fun uploadCreatedGroupAvatar(groupId: String, avatar: android.net.Uri, open: (String) -> Unit) {
        attempt { repository.updateGroupAvatar(groupId, avatar) }
            .onSuccess {
                _state.value = _state.value.copy(busy = false, createdGroupId = null, groupAvatarFailed = false)
                open(groupId)
            }
            .onFailure {
                _state.value = _state.value.copy(
                    busy = false,
                    createdGroupId = groupId,
                    groupAvatarFailed = true,
                    error = "群已创建，但头像上传失败。请重试头像或跳过进入群聊。",
                )
            }
    }

    /**
     * An accepted or declined invitation can change several lists, so the full refresh runs.
     */
    fun accept(id: String) = action({ repository.acceptInvitation(id) }) { refresh() }

    fun decline(id: String) = action({ repository.declineInvitation(id) }) { refresh() }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Converts the throwable with userMessage before storing it.
     */
    private fun showError(error: Throwable) {
        _state.value = _state.value.copy(error = error.userMessage())
    }

    private fun showError(error: String) {
        _state.value = _state.value.copy(error = error)
    }

    /**
     * The launched job is not stored, so later calls never cancel an action already running. The
     * success callback runs before busy is cleared.
     */
    private fun <T> action(block: suspend () -> T, success: (T) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            attempt(block).onSuccess(success).onFailure(::showError)
            _state.value = _state.value.copy(busy = false)
        }
    }

    // Cancellation is rethrown so that cancelled jobs are not reported as errors.
    internal suspend fun <T> attempt(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
}
