/*
 * Builds the meetings screen in Compose: a searchable list of meetings, a detail view for the
 * selected meeting, an editor dialog for creating or editing a booking, and a dialog to confirm
 * cancelling a whole series. All server-backed data and every action go through
 * MeetingDirectoryViewModel, whose state flow decides whether the list, the detail view or a
 * loading spinner is shown. State that only the UI needs lives in remembered values: the open
 * draft, whether it edits an existing meeting, and whether the cancel dialog is showing. The
 * editor keeps its form in one MutableState that the field helpers read and write. On save, the
 * duration text and the password-removal flag are merged into the draft before it goes to the view
 * model.
 */
package com.telvania.chat.ui.meeting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.meeting.MeetingStateMachine
import com.telvania.chat.ui.Avatar
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeetingsScreen(
    onBack: () -> Unit,
    onOpenRoom: (String, String) -> Unit,
    viewModel: MeetingDirectoryViewModel = hiltViewModel(),
) {
    // The UI state is collected with the lifecycle, so each recomposition reads the latest value
    // from the view model.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // A non-null draft means the editor dialog is open. Setting it back to null is the only way
    // the dialog closes.
    var editor by remember { mutableStateOf<MeetingDraft?>(null) }
    // This chooses between update and create on save, and sets the dialog title. It must be set
    // together with the editor field, before the draft is assigned, so a new dialog never runs in
    // the wrong mode.
    var editingExisting by remember { mutableStateOf(false) }
    // This only controls whether the series-cancel confirmation is shown. The actual cancel runs
    // when that dialog is confirmed.
    var cancelOpen by remember { mutableStateOf(false) }

    // The effect restarts whenever the error or the notice changes, which cancels a snackbar that
    // is still showing. When both are set, the error is shown. The messages are cleared only after
    // showSnackbar returns, which happens once the snackbar is gone.
    LaunchedEffect(state.error, state.notice) {
        val message = state.error ?: state.notice
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearMessages()
        }
    }
    // This is enabled only while a meeting is open, so system back closes the detail view first.
    // When the list is showing, back falls through to the default handling.
    BackHandler(state.selectedMeeting != null) { viewModel.closeDetail() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (state.selectedMeeting == null) {
                            "多人会议室"
                        } else {
                            // The state is a delegated property, so Kotlin cannot smart-cast it
                            // after the null check. The check in the same expression ensures the
                            // value here is not null.
                            state.selectedMeeting!!.title
                        },
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (state.selectedMeeting == null) onBack() else viewModel.closeDetail()
                        },
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                actions = {
                    // Only the meeting's host is offered the edit action.
                    state.selectedMeeting?.takeIf { it.host.id == state.currentUserId }?.let { selected ->
                        IconButton(
                            onClick = {
                                editingExisting = true
                                editor = selected.toDraft()
                            },
                        ) {
                            Icon(Icons.Default.Edit, "编辑会议")
                        }
                    }
                    IconButton(onClick = viewModel::refresh, enabled = !state.loading) {
                        Icon(Icons.Default.Refresh, "刷新会议室")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (state.selectedMeeting == null) {
                // The create button appears only on the list view. The detail view has no way to
                // start a new meeting.
                FloatingActionButton(
                    onClick = {
                        editingExisting = false
                        editor = newMeetingDraft()
                    },
                ) {
                    Icon(Icons.Default.Add, "创建多人会议")
                }
            }
        },
    ) { padding ->
        val meeting = state.selectedMeeting
        // Branch order matters here. The spinner replaces everything only while loading with no
        // meetings yet, and that includes an open detail view. Once meetings exist, a reload keeps
        // the current list or detail on screen.
        when {
            state.loading && state.meetings.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            meeting == null -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The keyword is stored in the view model, but filtering happens locally in the
                // items call below. Each keystroke refilters the list that is already loaded.
                OutlinedTextField(
                    value = state.keyword,
                    onValueChange = viewModel::setKeyword,
                    label = { Text("搜索标题、主持人") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        Text(
                            "语音视频会议",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // The empty-state card is shown only after loading finishes.
                    if (state.meetings.isEmpty() && !state.loading) {
                        item {
                            Card(shape = RoundedCornerShape(22.dp)) {
                                Text(
                                    "暂无会议。点击新建会议，设置必要人员后开始。",
                                    modifier = Modifier.padding(18.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // The list is refiltered on every recomposition. Keying rows by meeting id
                    // keeps each row's remembered click action attached to the same meeting when
                    // the order changes. The empty-state card above checks the unfiltered list, so
                    // a keyword that matches nothing shows only the heading.
                    items(state.meetings.filter { it.matches(state.keyword) }, key = { it.id }) { item ->
                        MeetingItem(item, viewModel)
                    }
                }
            }

            else -> MeetingDetail(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                state = state,
                meeting = meeting,
                onOpenRoom = onOpenRoom,
                onSelectOccurrence = viewModel::selectOccurrence,
                onOccurrenceAction = { occurrence, accepted ->
                    if (accepted) {
                        // The shared callback carries a Boolean. A value of true maps to accept
                        // and false maps to decline, for the same occurrence.
                        viewModel.accept(occurrence)
                    } else {
                        viewModel.decline(occurrence)
                    }
                },
                onOccurrenceToggle = viewModel::setCancelled,
                onLock = viewModel::setLocked,
                onInvite = viewModel::invite,
                onReview = viewModel::review,
                onRole = viewModel::changeRole,
                onCancelSeries = { cancelOpen = true },
            )
        }
    }

    // The dialog closes as soon as save is pressed. It does not wait for update or create to
    // finish, so any failure shows up through state.error and the snackbar.
    editor?.let { draft ->
        MeetingEditorDialog(
            draft = draft,
            editingExisting = editingExisting,
            contacts = state.contacts,
            busy = state.busy,
            onDismiss = { editor = null },
            onSave = { updated ->
                if (editingExisting) {
                    viewModel.update(updated)
                } else {
                    viewModel.create(updated)
                }
                editor = null
            },
        )
    }

    // Confirming closes the dialog before cancelSeries is called. The button is disabled while the
    // view model reports busy.
    if (cancelOpen) {
        AlertDialog(
            onDismissRequest = { cancelOpen = false },
            title = { Text("取消会议系列") },
            text = { Text("将取消整个系列的后续参与者通知，事件可通过 restore 恢复。") },
            confirmButton = {
                TextButton(
                    enabled = !state.busy,
                    onClick = {
                        cancelOpen = false
                        viewModel.cancelSeries()
                    },
                ) { Text("确认取消") }
            },
            dismissButton = {
                TextButton(onClick = { cancelOpen = false }) { Text("返回") }
            },
        )
    }
}

/**
 * Shows one meeting as a clickable summary card with its title, start time, duration, time zone,
 * recurrence and feature tags.
 */
@Composable
private fun MeetingCard(
    meeting: Meeting,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                meeting.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // This replaces the 'T' separator of the ISO local date-time with a space, so the
            // stored start reads as a plain date and time.
            Text(
                "${meeting.localStartAt.replace('T', ' ')} · ${meeting.durationMinutes} 分钟 · ${meeting.timeZone}",
            )
            Text(
                meeting.rrule?.let { if ("WEEKLY" in it) "周期：每周" else "周期：$it" }
                    ?: "单次会议",
                style = MaterialTheme.typography.bodySmall,
            )
            // The recording policy is always added, so the tag line is never empty. The other tags
            // appear only when their flag or timestamp is set.
            val tags = buildList {
                if (meeting.hasPassword) add("密码")
                if (meeting.waitingRoomEnabled) add("等待室")
                add("云录制 ${meeting.recordingPolicy}")
                if (meeting.cancelledAt != null) add("已取消")
            }
            Text(
                tags.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** One row of the meeting list; the click handler is rebuilt only for another view model or meeting. */
@Composable
internal fun MeetingItem(item: Meeting, viewModel: MeetingDirectoryViewModel) {
    MeetingCard(item, remember(viewModel, item) { MeetingOpenAction(viewModel, item) })
}

/** A blank keyword matches every meeting; otherwise the title or the host's names must contain it. */
private fun Meeting.matches(keyword: String): Boolean = keyword.isBlank() ||
    listOf(title, host.displayName, host.username).any { it.contains(keyword.trim(), ignoreCase = true) }

/**
 * Renders the detail view as one lazy list: meeting facts, series info, then occurrences, then
 * participants and invites once an occurrence is selected, then the series-cancel button. The
 * manager check decides which participant and invite controls appear. Invite choices are kept
 * locally until they are sent.
 */
@Composable
private fun MeetingDetail(
    modifier: Modifier,
    state: MeetingDirectoryUiState,
    meeting: Meeting,
    onOpenRoom: (String, String) -> Unit,
    onSelectOccurrence: (MeetingOccurrence) -> Unit,
    onOccurrenceAction: (MeetingOccurrence, Boolean) -> Unit,
    onOccurrenceToggle: (MeetingOccurrence, Boolean) -> Unit,
    onLock: (MeetingOccurrence, Boolean) -> Unit,
    onInvite: (List<String>, String) -> Unit,
    onReview: (MeetingParticipant, String) -> Unit,
    onRole: (MeetingParticipant, String) -> Unit,
    onCancelSeries: () -> Unit,
) {
    val selectedOccurrence = state.selectedOccurrence
    // The result gates the occurrence management controls, the participant action chips and the
    // whole invite section.
    val isManager = MeetingStateMachine.isManager(meeting, state.participants, state.currentUserId)
    // The role and the picked user ids are kept across recompositions of the detail view. They are
    // sent together in one invite call.
    var inviteRole by remember { mutableStateOf("PARTICIPANT") }
    var invited by remember { mutableStateOf(setOf<String>()) }
    LazyColumn(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("主持人：${meeting.host.displayName.ifBlank { meeting.host.username }}")
                    Text("房间：${meeting.id}")
                    Text("首次开始：${meeting.localStartAt.replace('T', ' ')}")
                    Text(
                        "房间实例按出席者在时间展开后中独立保存",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        item { MeetingSeriesInfo(meeting).invoke(this) }
        // Occurrences are keyed by their own id. Every key in this single lazy list must be unique
        // across all sections.
        items(state.occurrences, key = { it.id }) { item ->
            MeetingOccurrenceRow(
                occurrence = item,
                manager = isManager,
                meeting = meeting,
                onOpenRoom = onOpenRoom,
                onSelect = { onSelectOccurrence(item) },
                onJoinAction = { accepted -> onOccurrenceAction(item, accepted) },
                onToggleOccurrence = { selected -> onOccurrenceToggle(item, selected) },
                onLock = { locked -> onLock(item, locked) },
            )
        }
        // The participant and invite sections exist only while an occurrence is selected. They
        // read state.participants as the view model provides it, with no filtering here.
        selectedOccurrence?.let {
            item { Text("参与者", fontWeight = FontWeight.Bold) }
            items(state.participants, key = { it.id }) { participant ->
                ParticipantRow(
                    participant = participant,
                    manager = isManager,
                    enabled = !state.busy,
                    onReview = onReview,
                    onRole = onRole,
                )
            }
            // Only managers see the role chips, the contact picker and the send button.
            if (isManager) {
                item {
                    Text(
                        "邀请",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(
                            selected = inviteRole == "PARTICIPANT",
                            onClick = { inviteRole = "PARTICIPANT" },
                            label = { Text("参与者") },
                        )
                        FilterChip(
                            selected = inviteRole == "CO_HOST",
                            onClick = { inviteRole = "CO_HOST" },
                            label = { Text("共同主持人") },
                        )
                    }
                }
                // The "invite_" prefix keeps contact keys from colliding with participant or
                // occurrence ids in the same lazy list. Duplicate keys would make LazyColumn throw
                // an exception.
                items(state.contacts, key = { "invite_${it.user.id}" }) { contact ->
                    InviteContactRow(
                        contact = contact,
                        invited = invited,
                        onInvited = { invited = it },
                    )
                }
                item {
                    // Sending needs at least one picked contact and no busy state. The picked set
                    // is cleared right after the call, before the result is known.
                    Button(
                        enabled = !state.busy && invited.isNotEmpty(),
                        onClick = {
                            onInvite(invited.toList(), inviteRole)
                            invited = emptySet()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("发送邀请") }
                }
            }
        }
        // Only the host of a meeting that is not yet cancelled gets the series-cancel button. It
        // opens the confirmation dialog owned by MeetingsScreen.
        if (meeting.host.id == state.currentUserId && meeting.cancelledAt == null) {
            item {
                OutlinedButton(
                    enabled = !state.busy,
                    onClick = onCancelSeries,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("取消整个会议系列") }
            }
        }
    }
}

/**
 * Shows one participant with an avatar, name, role and status. A blank display name falls back to
 * the username.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ParticipantRow(
    participant: MeetingParticipant,
    manager: Boolean,
    enabled: Boolean,
    onReview: (MeetingParticipant, String) -> Unit,
    onRole: (MeetingParticipant, String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(
                    name = participant.user.displayName.ifBlank { participant.user.username },
                    size = 36.dp,
                    url = participant.user.avatarUrl,
                )
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(
                        participant.user.displayName.ifBlank { participant.user.username },
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "${participant.role} · ${participant.status}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Host rows never get action chips, even for managers. Each chip sends a fixed action
            // or role string to the callback, for example "REMOVE" to onReview or "CO_HOST" to
            // onRole.
            if (manager && participant.role != "HOST") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    AssistChip(
                        enabled = enabled,
                        onClick = { onReview(participant, "APPROVE") },
                        label = { Text("准入") },
                    )
                    AssistChip(
                        enabled = enabled,
                        onClick = { onReview(participant, "REJECT") },
                        label = { Text("拒绝") },
                    )
                    AssistChip(
                        enabled = enabled,
                        onClick = { onReview(participant, "REMOVE") },
                        label = { Text("移除") },
                    )
                    AssistChip(
                        enabled = enabled,
                        onClick = { onRole(participant, "CO_HOST") },
                        label = { Text("设联合管理员") },
                    )
                    AssistChip(
                        enabled = enabled,
                        onClick = { onRole(participant, "PARTICIPANT") },
                        label = { Text("降为参与者") },
                    )
                }
            }
        }
    }
}

/**
 * Edits a MeetingDraft in a dialog and returns it through onSave with the parsed duration and the
 * password-removal flag. The title, start, time zone and recurrence helpers share one
 * MutableState, so their edits and the fields written here land in the same form. The duration is
 * kept as separate text and is parsed only on save. Save stays disabled until validation passes,
 * so the toInt call on save always gets a number between 1 and 1440.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MeetingEditorDialog(
    draft: MeetingDraft,
    editingExisting: Boolean,
    contacts: List<Contact>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (MeetingDraft) -> Unit,
) {
    // The form is remembered without a key, so it takes the draft only on first composition.
    // Because the caller drops the dialog when the editor is null, each opening starts from a
    // fresh draft.
    val formState = remember { mutableStateOf(draft) }
    var form by formState
    // The duration is held as text so in-between input such as an empty field can be typed. For
    // example, "90" enables save, while "0", "1441" or "9a" keep it disabled.
    val durationState = remember { mutableStateOf(draft.durationMinutes.toString()) }
    val duration by durationState
    // This flag lives only in the dialog. It reaches the view model as clearPassword in the saved
    // draft.
    var removePassword by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (editingExisting) "编辑会议预约" else "预约多人会议") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fields are called, not handed on: a class can't stand for a composable lambda.
                item { MeetingEditorTitleField(formState)(this) }
                item { MeetingEditorStartField(formState)(this) }
                item { MeetingEditorDurationField(durationState)(this) }
                item { MeetingEditorTimeZoneField(formState)(this) }
                item {
                    Text(
                        "循环规则（不使用则保持单次）",
                        fontWeight = FontWeight.Bold,
                    )
                    FlowRow { MeetingEditorRecurrenceChips(formState)(this) }
                    // A cleared rule is no rule, so an edit sends the recurrence as removed.
                    OutlinedTextField(
                        form.rrule.orEmpty(),
                        { form = form.copy(rrule = it.ifBlank { null }) },
                        label = {
                            Text("RRULE，例如 FREQ=WEEKLY;BYDAY=MO")
                        },
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // When editing a meeting that already has a password, the dialog offers only a
                // removal checkbox in place of a new password field. When creating, or when no
                // password exists, the text field is shown instead.
                if (editingExisting && draft.existingPassword) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                removePassword,
                                { removePassword = it },
                            )
                            Text("移除现有密码")
                        }
                    }
                } else {
                    item {
                        OutlinedTextField(
                            form.password.orEmpty(),
                            { form = form.copy(password = it) },
                            label = { Text("访问密码（可空）") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The waiting-room checkbox writes straight into the shared form.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = form.waitingRoomEnabled,
                            onCheckedChange = { form = form.copy(waitingRoomEnabled = it) },
                        )
                        Text("启用等待室")
                    }
                }
                // The recording policy is free text with no validation here. New drafts start from
                // "DISABLED".
                item {
                    OutlinedTextField(
                        form.recordingPolicy,
                        { form = form.copy(recordingPolicy = it) },
                        label = { Text("云录制策略") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The contact picker appears only when creating. Drafts built from an existing
                // meeting carry an empty participant list.
                if (!editingExisting && contacts.isNotEmpty()) {
                    item {
                        Text(
                            "一键添加联系人",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    items(contacts, key = { it.user.id }) { contact ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checked state comes from participantIds, so an id is added only
                            // when absent.
                            val selected = contact.user.id in form.participantIds
                            Checkbox(
                                checked = selected,
                                onCheckedChange = MeetingEditorParticipantToggle(contact, formState),
                            )
                            Text(contact.user.displayName.ifBlank { contact.user.username })
                        }
                    }
                }
            }
        },
        confirmButton = {
            // Saving needs a title, a duration of 1..1440 minutes and a parsable start time and zone.
            TextButton(
                enabled = !busy && form.title.isNotBlank() &&
                    duration.toIntOrNull()?.let { it in 1..1440 } == true &&
                    runCatching { LocalDateTime.parse(form.localStartAt) }.isSuccess &&
                    runCatching { ZoneId.of(form.timeZone) }.isSuccess,
                onClick = {
                    onSave(
                        form.copy(
                            durationMinutes = duration.toInt(),
                            clearPassword = removePassword,
                        ),
                    )
                },
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}

/**
 * Builds an edit draft from a meeting. The start time is parsed as an ISO local date-time and
 * reformatted, so a value that does not parse throws a DateTimeParseException here. The password
 * is left null, and only the fact that one exists is carried, as existingPassword.
 */
private fun Meeting.toDraft() = MeetingDraft(
    title = title,
    durationMinutes = durationMinutes,
    timeZone = timeZone,
    localStartAt = LocalDateTime.parse(localStartAt).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
    rrule = rrule,
    password = null,
    waitingRoomEnabled = waitingRoomEnabled,
    recordingPolicy = recordingPolicy,
    participantIds = emptyList(),
    existingPassword = hasPassword,
)

/**
 * The default start is one hour from now in the device's zone, trimmed to the whole minute. For
 * example, opening the dialog at 14:37:22 gives a start of 15:37:00. The default time zone is the
 * device's zone id, and the default duration is 60 minutes.
 */
private fun newMeetingDraft(): MeetingDraft = MeetingDraft(
    title = "多人会议",
    durationMinutes = 60,
    timeZone = ZoneId.systemDefault().id,
    localStartAt = LocalDateTime.now().plusHours(1).withSecond(0).withNano(0)
        .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
    rrule = null,
    password = null,
    waitingRoomEnabled = true,
    recordingPolicy = "DISABLED",
)
