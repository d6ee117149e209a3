/*
 * Holds the meeting screen's state in one StateFlow and changes it only through coroutines in
 * viewModelScope. refresh loads the meeting list. open and reloadSelected load one meeting's
 * details: its occurrences, a chosen occurrence and that occurrence's participants. Every change
 * (create, edit, cancel, lock, invite, review, respond) runs through action. action lets only one
 * change run at a time and ends with a notice or an error. Each change then reloads the selected
 * meeting from the API, so the next request sends a freshly read revision.
 */
package com.telvania.chat.ui.meeting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.CreateMeetingRequest
import com.telvania.chat.data.api.InviteMeetingParticipantsRequest
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.MeetingRevisionRequest
import com.telvania.chat.data.api.UpdateMeetingOccurrenceRequest
import com.telvania.chat.data.api.UpdateMeetingParticipantRequest
import com.telvania.chat.data.api.UpdateMeetingRequest
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MeetingDirectoryViewModel @Inject constructor(
    private val api: MeetingApiService,
    private val accountApi: ApiService,
    private val store: TokenStore,
) : ViewModel() {

    /**
     * Every write copies the latest value, so fields set by other running coroutines survive each
     * partial update.
     */
    private val _state = MutableStateFlow(MeetingDirectoryUiState())
    val state: StateFlow<MeetingDirectoryUiState> = _state.asStateFlow()

    init {
        // refresh is launched before the current user id is read, so currentUserId stays null
        // until this coroutine reaches the next write.
        refresh()
        viewModelScope.launch {
            val currentUserId = store.currentUser()?.id
            _state.value = _state.value.copy(currentUserId = currentUserId)
            // A failed contacts load is dropped silently and contacts keep their default value.
            runCatching { accountApi.contacts().items }
                .onSuccess { contacts -> _state.value = _state.value.copy(contacts = contacts) }
        }
    }

    fun refresh() {
        // Skips the call while a refresh or an open is in progress, because open also sets
        // loading.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { api.meetings().items }
                .onSuccess { meetings ->
                    val selected = _state.value.selectedMeeting?.let { current ->
                        meetings.firstOrNull { it.id == current.id }
                    }
                    _state.value = _state.value.copy(meetings = meetings, selectedMeeting = selected)
                    if (selected != null) {
                        // Passes the current occurrence id so the user's chosen occurrence stays
                        // selected. A failure here sets error but keeps the new list.
                        runCatching { reloadSelected(selected.id, _state.value.selectedOccurrence?.id) }
                            .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
                    }
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
            // Runs after both the success and the failure branch, because runCatching catches
            // every exception above.
            _state.value = _state.value.copy(loading = false)
        }
    }

    /**
     * Unlike refresh, this does not check loading. The null occurrence id lets reloadSelected
     * choose the default occurrence.
     */
    fun open(meetingId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                reloadSelected(meetingId, null)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.userMessage())
            }
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun setKeyword(keyword: String) {
        _state.value = _state.value.copy(keyword = keyword)
    }

    fun closeDetail() {
        _state.value = _state.value.copy(
            selectedMeeting = null,
            occurrences = emptyList(),
            selectedOccurrence = null,
            participants = emptyList(),
        )
    }

    /**
     * The selection is set at once, before the participants arrive, so the screen can show the
     * chosen occurrence right away.
     */
    fun selectOccurrence(occurrence: MeetingOccurrence) {
        val meeting = _state.value.selectedMeeting ?: return
        _state.value = _state.value.copy(selectedOccurrence = occurrence)
        viewModelScope.launch {
            runCatching { api.participants(meeting.id, occurrence.id).items }
                .onSuccess { participants ->
                    if (_state.value.selectedOccurrence?.id == occurrence.id) {
                        // Only written if the occurrence is still selected, so a late reply is
                        // dropped. For example, if the user selects A and then B, and A's reply
                        // arrives last, it is ignored.
                        _state.value = _state.value.copy(participants = participants)
                    }
                }
                .onFailure { _state.value = _state.value.copy(error = it.userMessage()) }
        }
    }

    /**
     * The title is trimmed and participant ids are deduplicated, so [u1, u1, u2] is sent as [u1,
     * u2].
     */
    fun create(draft: MeetingDraft) = action("会议已创建") {
        val created = api.createMeeting(
            CreateMeetingRequest(
                title = draft.title.trim(),
                durationMinutes = draft.durationMinutes,
                timeZone = draft.timeZone,
                localStartAt = draft.localStartAt,
                rrule = draft.rrule,
                password = draft.password,
                waitingRoomEnabled = draft.waitingRoomEnabled,
                recordingPolicy = draft.recordingPolicy,
                participantIds = draft.participantIds.distinct(),
            ),
        )
        val meetings = api.meetings().items
        _state.value = _state.value.copy(meetings = meetings)
        // Opens the new meeting after the list is replaced; its default occurrence is chosen
        // because no occurrence id is passed.
        reloadSelected(created.id, null)
    }

    fun update(draft: MeetingDraft) = action("会议预约已更新") {
        // return@action ends only the block, with no request sent.
        val meeting = _state.value.selectedMeeting ?: return@action
        api.updateMeeting(
            meeting.id,
            UpdateMeetingRequest(
                title = draft.title.trim(),
                durationMinutes = draft.durationMinutes,
                timeZone = draft.timeZone,
                localStartAt = draft.localStartAt,
                rrule = draft.rrule,
                password = if (draft.clearPassword) null else draft.password,
                waitingRoomEnabled = draft.waitingRoomEnabled,
                recordingPolicy = draft.recordingPolicy,
                revision = meeting.revision,
                includeNullRrule = draft.rrule == null,
                includeNullPassword = draft.clearPassword,
            ),
        )
        reloadSelected(meeting.id, null)
        val meetings = api.meetings().items
        _state.value = _state.value.copy(meetings = meetings)
    }

    fun cancelSeries() = action("会议系列及未开始实例已取消") {
        val meeting = _state.value.selectedMeeting ?: return@action
        // Sends the meeting's revision as it was last loaded into state.
        api.cancelMeeting(meeting.id, MeetingRevisionRequest(meeting.revision))
        // Keeps the occurrence the user had selected, if it still exists.
        reloadSelected(meeting.id, _state.value.selectedOccurrence?.id)
        val meetings = api.meetings().items
        _state.value = _state.value.copy(meetings = meetings)
    }

    fun setLocked(occurrence: MeetingOccurrence, locked: Boolean) = action(
        if (locked) "会议实例已锁定" else "会议实例已解锁",
    ) {
        val meeting = _state.value.selectedMeeting ?: return@action
        // Uses the revision carried by the occurrence argument, not one re-read from state.
        api.updateOccurrence(
            meeting.id,
            occurrence.id,
            UpdateMeetingOccurrenceRequest(
                locked = locked,
                revision = occurrence.revision,
            ),
        )
        reloadSelected(meeting.id, occurrence.id)
    }

    fun setCancelled(occurrence: MeetingOccurrence, cancelled: Boolean) = action(
        if (cancelled) "会议实例已取消" else "会议实例已恢复",
    ) {
        val meeting = _state.value.selectedMeeting ?: return@action
        api.updateOccurrence(
            meeting.id,
            occurrence.id,
            UpdateMeetingOccurrenceRequest(
                cancelled = cancelled,
                revision = occurrence.revision,
            ),
        )
        reloadSelected(meeting.id, occurrence.id)
    }

    fun invite(userIds: List<String>, role: String) = action("邀请及角色已更新") {
        val meeting = _state.value.selectedMeeting ?: return@action
        val occurrence = _state.value.selectedOccurrence ?: return@action
        // require throws IllegalArgumentException, which action shows as error. This check runs
        // only after both selections exist.
        require(userIds.isNotEmpty()) { "请至少选择一位联系人" }
        api.inviteParticipants(meeting.id, occurrence.id, InviteMeetingParticipantsRequest(userIds.distinct(), role))
        reloadSelected(meeting.id, occurrence.id)
    }

    fun review(participant: MeetingParticipant, actionName: String) = action("参会状态已更新") {
        val meeting = _state.value.selectedMeeting ?: return@action
        val occurrence = _state.value.selectedOccurrence ?: return@action
        api.updateParticipant(
            meeting.id,
            occurrence.id,
            participant.id,
            UpdateMeetingParticipantRequest(actionName, occurrence.revision),
        )
        reloadSelected(meeting.id, occurrence.id)
    }

    fun accept(occurrence: MeetingOccurrence) = respond(occurrence, "ACCEPT", "已接受本次会议邀请")

    fun decline(occurrence: MeetingOccurrence) = respond(occurrence, "DECLINE", "已拒绝本次会议邀请")

    /** The current user's own answer to the invitation of one occurrence, not the whole series. */
    private fun respond(occurrence: MeetingOccurrence, actionName: String, notice: String) = action(notice) {
        val meeting = _state.value.selectedMeeting ?: return@action
        // Fetches the participant list again instead of using state.participants, because the
        // occurrence may not be the selected one. error() throws IllegalStateException, which
        // action turns into the error message.
        val self = api.participants(meeting.id, occurrence.id).items
            .firstOrNull { it.user.id == _state.value.currentUserId }
            ?: error("你不在本次会议的邀请名单中")
        api.updateParticipant(
            meeting.id,
            occurrence.id,
            self.id,
            UpdateMeetingParticipantRequest(actionName, occurrence.revision),
        )
        reloadSelected(meeting.id, occurrence.id)
    }

    fun changeRole(participant: MeetingParticipant, role: String) = action("联席主持角色已更新") {
        val meeting = _state.value.selectedMeeting ?: return@action
        val occurrence = _state.value.selectedOccurrence ?: return@action
        // Reuses the invite request with a single user id to set that participant's role.
        api.inviteParticipants(meeting.id, occurrence.id, InviteMeetingParticipantsRequest(listOf(participant.user.id), role))
        reloadSelected(meeting.id, occurrence.id)
    }

    /**
     * Issues four sequential requests before one state write. If any of them throws, the state is
     * left unchanged. The occurrence is chosen as the preferred id, else the first with status
     * "SCHEDULED", else the first. For example, with [o1 ENDED, o2 SCHEDULED], null or a missing
     * id gives o2, and "o1" gives o1. With no occurrences, both the selection and the participants
     * are empty.
     */
    private suspend fun reloadSelected(meetingId: String, preferredOccurrenceId: String?) {
        val current = api.meeting(meetingId)
        val occurrences = api.occurrences(meetingId).items
        val selected = occurrences.firstOrNull { it.id == preferredOccurrenceId }
            ?: occurrences.firstOrNull { it.status == "SCHEDULED" }
            ?: occurrences.firstOrNull()
        val participants = selected?.let { api.participants(meetingId, it.id).items }.orEmpty()
        _state.value = _state.value.copy(
            selectedMeeting = current,
            occurrences = occurrences,
            selectedOccurrence = selected,
            participants = participants,
        )
    }

    /**
     * A second call while busy is dropped, not queued. Previous messages are cleared when the new
     * action starts.
     */
    private fun action(notice: String, block: suspend () -> Unit) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null, notice = null)
            try {
                block()
                // The notice is set only when block returns normally, including early
                // return@action exits.
                _state.value = _state.value.copy(notice = notice)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.userMessage())
            }
            // busy is cleared on both success and failure, so later actions are accepted again.
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun clearMessages() {
        _state.value = _state.value.copy(error = null, notice = null)
    }
}
