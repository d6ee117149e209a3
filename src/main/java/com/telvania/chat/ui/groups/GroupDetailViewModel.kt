/*
 * Holds the state of one group's detail screen and turns the user's actions on that group into
 * repository calls. Every step reads the single GroupState in _state and replaces it with a copy.
 * Most actions first set busy, run one coroutine, then store the result or a user-facing error and
 * clear busy. Manager-only work needs both the loaded conversation and meId to pass canManage, so
 * it does nothing until refresh or the streams started in init have filled those fields.
 */
package com.telvania.chat.ui.groups

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.GroupInviteLink
import com.telvania.chat.data.api.UpdateGroupPolicyRequest
import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.api.withGroupPolicy
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class GroupDetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repository: ChatRepository,
    private val session: SessionRepository,
) : ViewModel() {
    /**
     * The navigation argument is required: checkNotNull throws IllegalStateException when the
     * ViewModel is built without the "id" key, so later calls use it without null checks.
     */
    internal val id: String = checkNotNull(savedState["id"])
    /**
     * Internal, so other code in the module can read and replace the whole state, not just observe
     * it.
     */
    internal val _state = MutableStateFlow(GroupState())
    val state: StateFlow<GroupState> = _state.asStateFlow()

    init {
        // Fills meId early so permission checks can see it before refresh finishes; refresh sets
        // it again.
        viewModelScope.launch { _state.value = _state.value.copy(meId = session.currentUser()?.id) }
        // Every stored emission replaces the conversation and its policy, so later manager checks
        // use the pushed member roles.
        viewModelScope.launch { repository.conversation(id).collect(ConversationCollector(this@GroupDetailViewModel)) }
        viewModelScope.launch { repository.joinRequestEvents.collect(JoinRequestCollector(this@GroupDetailViewModel)) }
        // Report and abuse-case events of this conversation reload governance while the user can
        // manage.
        viewModelScope.launch { repository.reportEvents.collect(ReportCollector(this@GroupDetailViewModel)) }
        viewModelScope.launch { repository.abuseCaseEvents.collect(AbuseCollector(this@GroupDetailViewModel)) }
        // Starts the first full load as soon as the collectors are launched.
        refresh()
    }

    /**
     * Loads the group, the contacts and the policy one after another in one coroutine. A failed
     * step only records error and the next step still runs, so if several fail, error holds the
     * last message. Busy is cleared only at the end.
     */
    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            val meId = session.currentUser()?.id
            _state.value = _state.value.copy(meId = meId)
            runCatching { repository.group(id) }.onSuccess { group ->
                _state.value = _state.value.copy(conversation = group)
                // Manager lists load only for a manager. Anyone else, such as a member with role
                // "MEMBER", gets them cleared, so lists loaded under an earlier role don't linger.
                if (canManage(group, meId)) {
                    loadJoinRequests()
                    loadGovernance()
                } else {
                    _state.value = _state.value.copy(joinRequests = emptyList(), inviteLink = null, reports = emptyList(), abuseCases = emptyList())
                }
            }.onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            runCatching { repository.contacts() }.onSuccess { contacts -> _state.value = _state.value.copy(contacts = contacts) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            runCatching { repository.groupPolicy(id) }
                .onSuccess { policy -> _state.value = _state.value.copy(policy = policy) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Finds the member whose user id equals meId and tests that role. "OWNER" or "ADMIN" gives
     * true. With a null group or no matching member the role is null, which is not in the set, so
     * the result is false.
     */
    internal fun canManage(group: Conversation?, meId: String?) =
        group?.members?.firstOrNull { it.user.id == meId }?.role in setOf("OWNER", "ADMIN")

    fun handleReport(reportId: String, status: String) {
        // Returns quietly, with no error, while another action runs or when the user can't manage.
        if (_state.value.busy || !canManage(_state.value.conversation, _state.value.meId)) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // On success the governance lists reload before the notice is set. The notice text
            // depends on whether status is "RESOLVED" or any other value.
            runCatching { repository.handleGroupReport(reportId, status) }
                .onSuccess { loadGovernance(); _state.value = _state.value.copy(notice = if (status == "RESOLVED") "举报已处理" else "举报已驳回") }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun handleAbuseCase(caseId: String, status: String) {
        if (_state.value.busy || !canManage(_state.value.conversation, _state.value.meId)) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // The abuse-case update follows the same order: reload the lists, then set the notice.
            runCatching { repository.handleGroupAbuseCase(caseId, status) }
                .onSuccess { loadGovernance(); _state.value = _state.value.copy(notice = "风控案件已更新") }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Has no permission check of its own, so callers gate it. Reports and abuse cases load
     * separately, so one list can update while a failure keeps the other one's old value.
     */
    internal suspend fun loadGovernance() {
        runCatching { repository.groupReports(id) }
            .onSuccess { reports -> _state.value = _state.value.copy(reports = reports) }
            .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
        runCatching { repository.groupAbuseCases(id) }
            .onSuccess { cases -> _state.value = _state.value.copy(abuseCases = cases) }
            .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
    }

    /**
     * Gated entry point that launches its own coroutine and leaves busy untouched.
     */
    internal fun refreshJoinRequests() {
        if (!canManage(_state.value.conversation, _state.value.meId)) return
        viewModelScope.launch { loadJoinRequests() }
    }

    /**
     * Replaces joinRequests as a whole; a failure keeps the previous list.
     */
    private suspend fun loadJoinRequests() {
        runCatching { repository.groupJoinRequests(id) }
            .onSuccess { requests -> _state.value = _state.value.copy(joinRequests = requests) }
            .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
    }

    /**
     * Flips userId in the selection set: with {a} selected, toggling a gives {} and toggling b
     * gives {a, b}.
     */
    fun toggle(userId: String) {
        val selected = _state.value.selected
        _state.value = _state.value.copy(selected = if (selected.contains(userId)) selected - userId else selected + userId)
    }

    fun invite() {
        // An empty selection returns before any coroutine starts.
        val userIds = _state.value.selected.toList()
        if (userIds.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // Invite and re-fetch share one runCatching, so if either fails the selection stays as
            // it was and error is shown. On success the policy is derived from the fetched group.
            runCatching { repository.invite(id, userIds); repository.group(id) }
                .onSuccess { group ->
                    _state.value = _state.value.copy(
                        conversation = group,
                        selected = emptySet(),
                        notice = "好友已加入群聊",
                        policy = group.toGroupPolicy(),
                    )
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Both link actions share inviteLinkAction and differ only in the repository call and the
     * notice.
     */
    fun ensureInviteLink() = inviteLinkAction("邀请链接已生成") { repository.ensureGroupInviteLink(id) }
    fun rotateInviteLink() = inviteLinkAction("邀请链接已轮换，旧二维码已失效") { repository.rotateGroupInviteLink(id) }

    /**
     * Skipped while busy. On success the returned link replaces inviteLink, and on failure the old
     * link stays.
     */
    private fun inviteLinkAction(notice: String, action: suspend () -> GroupInviteLink) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { action() }
                .onSuccess { link -> _state.value = _state.value.copy(inviteLink = link, notice = notice) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun revokeInviteLink() {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { repository.revokeGroupInviteLink(id) }
                .onSuccess {
                    // Clears the link locally without reloading it.
                    _state.value = _state.value.copy(inviteLink = null, notice = "邀请链接已撤销")
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun respondToJoinRequest(requestId: String, approve: Boolean) {
        // Guarded only by busy, not by canManage.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { repository.respondToGroupJoinRequest(id, requestId, approve) }
                .onSuccess {
                    // Reloads the list so the handled request drops out, then sets the notice.
                    loadJoinRequests()
                    _state.value = _state.value.copy(notice = if (approve) "已同意入群申请" else "已拒绝入群申请")
                }
                .onFailure { error ->
                    // 409: the request was already handled elsewhere, so reload the list instead of reporting an error.
                    if (error is HttpException && error.code() == 409) {
                        loadJoinRequests()
                        _state.value = _state.value.copy(notice = "申请已被其他管理员处理，列表已刷新")
                    } else {
                        // Any other failure, HTTP or not, is shown as an error.
                        _state.value = _state.value.copy(error = error.userMessage())
                    }
                }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun savePolicy(request: UpdateGroupPolicyRequest) {
        // On success the returned policy is stored on its own and also merged into the cached
        // conversation through withGroupPolicy, so the two copies agree.
        if (_state.value.busy || !canManage(_state.value.conversation, _state.value.meId)) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { repository.updateGroupPolicy(id, request) }
                .onSuccess { policy ->
                    _state.value = _state.value.copy(
                        conversation = _state.value.conversation?.withGroupPolicy(policy),
                        policy = policy,
                        notice = "群策略已保存",
                    )
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    /**
     * Trims first, so input such as "   " becomes empty and sets an error without calling the
     * repository; otherwise the trimmed title is sent.
     */
    fun updateTitle(text: String) = text.trim().let { normalized ->
        if (normalized.isEmpty()) {
            _state.value = _state.value.copy(error = "群名不能为空")
        } else {
            conversationAction("群名已更新") { repository.updateGroupTitle(id, normalized) }
        }
    }

    /**
     * The announcement text is sent as given, neither trimmed nor checked for blanks.
     */
    fun updateAnnouncement(text: String) = conversationAction("公告已更新") { repository.updateAnnouncement(id, text) }
    fun uploadAvatar(uri: Uri) = conversationAction("群头像已更新") { repository.updateGroupAvatar(id, uri) }
    fun changeRole(userId: String, role: String) = conversationAction("成员角色已更新") { repository.updateMemberRole(id, userId, role) }
    fun mute(userId: String, minutes: Int?) = conversationAction(
        if (minutes == null) "已解除禁言" else "已禁言 $minutes 分钟"
    ) {
        // A null minutes value sends a null until, which is the unmute case. Otherwise until is
        // now plus that many minutes in ISO-8601 UTC form; for example, 30 from 12:00:00Z gives
        // 12:30:00Z.
        val until = minutes?.let { Instant.now().plus(it.toLong(), ChronoUnit.MINUTES).toString() }
        repository.muteMember(id, userId, until)
    }

    /**
     * Local checks come before the request: the actor must be OWNER, the target must be someone
     * else, and the target must be a current member. An ADMIN calling this, or an OWNER picking
     * themself, gets the error. conversationAction then checks canManage again, which an OWNER
     * passes.
     */
    fun transfer(userId: String) {
        val current = _state.value.conversation
        val actorRole = current?.members?.firstOrNull { it.user.id == _state.value.meId }?.role
        val target = current?.members?.any { it.user.id == userId } == true
        if (actorRole != "OWNER" || userId == _state.value.meId || !target) {
            _state.value = _state.value.copy(error = "仅群主可将群主身份转让给其他现有成员")
            return
        }
        conversationAction("群主身份已转让") { repository.transferGroup(id, userId) }
    }

    /**
     * Uses lifecycleAction, so it has no role check here beyond busy.
     */
    fun dissolve() = lifecycleAction("群聊已解散") { repository.dissolveGroup(id) }

    fun leave() {
        val currentRole = _state.value.conversation?.members?.firstOrNull { it.user.id == _state.value.meId }?.role
        // Only a known OWNER role is blocked; a null role, as before the conversation loads, goes
        // through.
        if (currentRole == "OWNER") {
            _state.value = _state.value.copy(error = "群主退出前请先转让群主身份或解散群聊")
            return
        }
        lifecycleAction("已退出群聊") { repository.leaveGroup(id) }
    }

    /**
     * On success sets finished together with the notice; failures leave finished unchanged.
     */
    private fun lifecycleAction(notice: String, action: suspend () -> Unit) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { action() }
                .onSuccess { _state.value = _state.value.copy(finished = true, notice = notice) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun remove(userId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // Busy is cleared on failure only. On success, refresh starts its own coroutine, which
            // sets busy again and clears it when done.
            runCatching { repository.removeMember(id, userId) }
                .onSuccess { refresh(); _state.value = _state.value.copy(notice = "成员已移出") }
                .onFailure { _state.value = _state.value.copy(busy = false, error = it.userMessage()) }
        }
    }

    /**
     * Clears both one-shot messages at once.
     */
    fun consumeMessages() {
        _state.value = _state.value.copy(error = null, notice = null)
    }

    /**
     * When the user can't manage, shows an error instead of returning quietly, and it does not
     * check busy. On success the returned conversation replaces the cached one.
     */
    private fun conversationAction(notice: String, action: suspend () -> Conversation) {
        if (!canManage(_state.value.conversation, _state.value.meId)) {
            _state.value = _state.value.copy(error = "仅群主和管理员可修改群资料")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { action() }
                .onSuccess { group -> _state.value = _state.value.copy(conversation = group, notice = notice) }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            _state.value = _state.value.copy(busy = false)
        }
    }
}
