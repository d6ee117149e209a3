/*
 * Builds the group detail screen: the member list with search, the settings dialogs, and
 * confirmation prompts for risky member actions. The screen reads one state object from
 * GroupDetailViewModel and sends user actions back to it. Each dialog opens when its remembered
 * flag or pending value is set and closes when that value is reset. The private section
 * composables wrap helper content in cards placed below the main layout. createInviteQr and
 * canViewMemberUserId are plain helpers that do not depend on the screen.
 */
package com.telvania.chat.ui.groups

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.UpdateGroupPolicyRequest

/**
 * Collects the view model's state with lifecycle awareness, then derives from it the caller's role
 * and the filtered member and contact lists on each recomposition. It passes these, plus the
 * remembered dialog flags, into the scaffold body and the dialogs. All dialog flags use remember
 * rather than rememberSaveable, so a dialog that is open is closed again when the activity is
 * recreated.
 */
@Composable
fun GroupDetailScreen(groupId: String, onNavigateBack: () -> Unit, onGroupDeleted: () -> Unit, isNewGroup: Boolean = false, model: GroupDetailViewModel = hiltViewModel()) {
    // The pieces below read the State itself; this screen reads its value.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val snack = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    val renameDialog = remember { mutableStateOf(false) }
    val renameValue = remember { mutableStateOf("") }
    val announcementDialog = remember { mutableStateOf(false) }
    val announcementValue = remember { mutableStateOf("") }
    // When the screen is opened in management mode, the invite dialog starts out already showing.
    val showInvite = remember { mutableStateOf(isNewGroup) }
    val rotateDialog = remember { mutableStateOf(false) }
    val memberQuery = remember { mutableStateOf("") }
    val userIdDialogMember = remember { mutableStateOf<ConversationMember?>(null) }
    val pendingDanger = remember { mutableStateOf<PendingGroupDanger?>(null) }
    // OpenDocument gives back a null uri if the user cancels the picker, so an upload only starts
    // after a document has been chosen.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) model.uploadAvatar(uri) }
    // This effect is keyed on both error and notice. It restarts only when one of them changes, so
    // the same message reported twice in a row does not run it again.
    LaunchedEffect(state.error, state.notice) {
        groupDetailSnackbarEffect(
            state = stateHolder,
            snackbar = snack,
            viewModel = model
        )
    }
    // This effect runs again every time state.finished changes, including once on first
    // composition.
    groupDetailFinishedEffect(stateHolder, onGroupDeleted)
    val conversation = state.conversation
    val membersForSearch = conversation?.members ?: emptyList()
    // Turning the ids into a set keeps the membership check in the next line fast. For example,
    // with contacts A, B and C where B is already a member, only A and C can be invited.
    val existingMemberIds = membersForSearch.map { it.user.id }.toSet()
    val inviteContacts = state.contacts.filter { it.user.id !in existingMemberIds }
    val meMember = membersForSearch.firstOrNull { it.user.id == state.meId }
    // If there is no conversation, or the current user is not in its member list, the role falls
    // back to MEMBER, so canManage is false.
    val meRole = meMember?.role ?: "MEMBER"
    val canManage = meRole == "OWNER" || meRole == "ADMIN"
    // The query is trimmed, and a blank query shows every member. Otherwise the match is a
    // case-insensitive substring test on either the display name or the username. For example, "
    // al " matches a member named "Alice".
    val visibleMembers = membersForSearch.filter { member -> val query = memberQuery.value.trim(); query.isBlank() || member.user.displayName.contains(query, ignoreCase = true) || member.user.username.contains(query, ignoreCase = true) }
    Scaffold(topBar = { GroupDetailTopBar(onNavigateBack) }, snackbarHost = { SnackbarHost(snack) }) { padding ->
        GroupDetailContent(
            state = stateHolder,
            members = membersForSearch,
            conversationId = groupId,
            privileged = canManage,
            avatarPicker = avatarPicker,
            viewModel = model,
            filteredMembers = visibleMembers,
            myRole = meRole,
            announcement = announcementValue,
            announcementOpen = announcementDialog,
            title = renameValue,
            titleOpen = renameDialog,
            inviteOpen = showInvite,
            rotateOpen = rotateDialog,
            memberQuery = memberQuery,
            memberAction = userIdDialogMember,
            dangerAction = pendingDanger
        )(padding)
    }; if (announcementDialog.value) AlertDialog(onDismissRequest = { announcementDialog.value = false }, confirmButton = { GroupDetailSaveAnnouncementButton(model, announcementValue, announcementDialog, stateHolder) }, dismissButton = { GroupDetailCancelAnnouncementButton(announcementDialog) }, title = { Text("编辑群公告") }, text = { GroupDetailAnnouncementField(announcementValue) })
    // Each of these dialogs is shown while its flag is true, and dismissing it sets the flag back
    // to false.
    if (renameDialog.value) AlertDialog(onDismissRequest = { renameDialog.value = false }, confirmButton = { GroupDetailSaveTitleButton(model, renameValue, renameDialog, state) }, dismissButton = { TextButton(onClick = { renameDialog.value = false }) { Text("取消") } }, title = { Text("修改群名") }, text = { OutlinedTextField(value = renameValue.value, onValueChange = { renameValue.value = it }, label = { Text("群名称") }, singleLine = true) })
    if (rotateDialog.value) AlertDialog(onDismissRequest = { rotateDialog.value = false }, confirmButton = { GroupDetailRotateLinkButton(model, rotateDialog, stateHolder) }, dismissButton = { GroupDetailRotateCancelButton(rotateDialog) }, title = { Text("更换邀请链接？") }, text = { Text("更换后，旧的邀请链接和二维码将立即失效，需要把新链接重新发给成员。") })
    if (showInvite.value) AlertDialog(onDismissRequest = { showInvite.value = false }, confirmButton = { GroupDetailInviteButton(model, showInvite, stateHolder) }, dismissButton = { GroupDetailInviteCancelButton(showInvite) }, title = { Text("邀请好友入群") }, text = { GroupInviteContactList(inviteContacts, stateHolder, model) })
    userIdDialogMember.value?.let { member ->
        val canModerate = canManage && member.user.id != state.meId && member.role == "MEMBER"
        AlertDialog(onDismissRequest = { userIdDialogMember.value = null }, confirmButton = { TextButton(onClick = { userIdDialogMember.value = null }) { Text("关闭") } }, title = { Text(member.user.displayName.ifBlank { member.user.username }) }, text = { GroupMemberActions(member, canManage, clipboard, meRole, model, canModerate, state, userIdDialogMember, pendingDanger) })
    }
    pendingDanger.value?.let { danger ->
        val targetName = danger.member?.user?.let { it.displayName.ifBlank { it.username } }
        // Any action other than REMOVE, TRANSFER or DISSOLVE is treated as leaving the group, both
        // for the title and for the body text.
        val title = when (danger.action) { "REMOVE" -> "移出群成员？"; "TRANSFER" -> "转让群主身份？"; "DISSOLVE" -> "解散群聊？"; else -> "退出群聊？" }
        // For a leave action, the caller's own role decides the text: an owner is told to transfer
        // ownership or dissolve the group first.
        val text = when (danger.action) { "REMOVE" -> "确定将 $targetName 移出群聊吗？"; "TRANSFER" -> "你将成为普通成员，$targetName 将成为新的群主。"; "DISSOLVE" -> "解散后所有成员都不能继续发送消息或领取红包，此操作不可撤销。"; else -> if (meRole == "OWNER") "你是群主，退出前必须先转让群主身份或解散群聊。" else "退出后将从你的会话列表移除该群，确定退出吗？" }
        AlertDialog(onDismissRequest = { pendingDanger.value = null }, confirmButton = { GroupDangerConfirmButton(danger, model, pendingDanger, state) }, dismissButton = { TextButton(onClick = { pendingDanger.value = null }) { Text("取消") } }, title = { Text(title) }, text = { Text(text) })
    }
}

@Composable
internal fun GovernanceSection(reports: List<ConversationReport>, cases: List<AbuseCase>, busy: Boolean, onResolveReport: (String, String) -> Unit, onResolveCase: (String, String) -> Unit) {
    // Every section card fills the width and has a 16dp top gap, so the sections stack with even
    // spacing.
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        governanceSectionContent(
            reports = reports,
            abuseCases = cases,
            handleReport = onResolveReport,
            busy = busy,
            handleAbuseCase = onResolveCase
        ).invoke(this)
    }
}

@Composable
internal fun GroupPolicySection(policy: GroupPolicy?, enabled: Boolean, busy: Boolean, onChange: (UpdateGroupPolicyRequest) -> Unit) {
    // Whether the policy editor is open is local to this section and is not part of the view model
    // state.
    val policyDialog = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        GroupPolicySummary(
            policy = policy,
            enabled = enabled,
            busy = busy,
            policyDialog = policyDialog
        )
    }
    // The drafts are keyed on policy, so a new policy object resets every field to the server's
    // values. Validation rules: slow mode must parse to a value in 0..86400. Capacity may be
    // blank, but any other entry must be an integer in 1..1,000,000. The sample rate is checked
    // only in MEGA mode, where it must be finite and in 0.0..1.0. For example, "90000" seconds
    // fails, capacity "0" fails, and a rate of "1.5" fails only under MEGA.
    if (policyDialog.value && policy != null) { val previewMode = remember(policy) { mutableStateOf(policy.deliveryMode) }; val sampleRate = remember(policy) { mutableStateOf(policy.sampleRate.toString()) }; val slowModeSeconds = remember(policy) { mutableStateOf(policy.slowModeSeconds.toString()) }; val slowModeExemptAdmins = remember(policy) { mutableStateOf(policy.slowModeExemptAdmins) }; val groupCapacity = remember(policy) { mutableStateOf(policy.capacity?.toString().orEmpty()) }; val antiAbuseEnabled = remember(policy) { mutableStateOf(policy.antiAbuseEnabled) }; val memberDeleteEnabled = remember(policy) { mutableStateOf(policy.memberMessageDeleteEnabled) }; val allMutedEnabled = remember(policy) { mutableStateOf(policy.allMuted) }; val directChatEnabled = remember(policy) { mutableStateOf(policy.memberDirectChatEnabled) }; val inviteEnabled = remember(policy) { mutableStateOf(policy.memberInviteEnabled) }; val userIdVisibilityEnabled = remember(policy) { mutableStateOf(policy.memberUserIdVisibilityEnabled) }; val photoEnabled = remember(policy) { mutableStateOf(policy.photoMessagesEnabled) }; val videoFileEnabled = remember(policy) { mutableStateOf(policy.videoFileMessagesEnabled) }; val videoEnabled = remember(policy) { mutableStateOf(policy.videoMessagesEnabled) }; val voiceEnabled = remember(policy) { mutableStateOf(policy.voiceMessagesEnabled) }; val fileEnabled = remember(policy) { mutableStateOf(policy.fileMessagesEnabled) }; val linkEnabled = remember(policy) { mutableStateOf(policy.linkMessagesEnabled) }; val joinNoticeEnabled = remember(policy) { mutableStateOf(policy.memberJoinNoticeEnabled) }; val clearHistoryEnabled = remember(policy) { mutableStateOf(policy.clearHistoryEnabled) }; val directJoinEnabled = remember(policy) { mutableStateOf(policy.directJoinEnabled) }; val contactCardEnabled = remember(policy) { mutableStateOf(policy.contactCardsEnabled) }; val readReceiptEnabled = remember(policy) { mutableStateOf(policy.readReceiptsEnabled) }; val readReceiptsAdminsOnly = remember(policy) { mutableStateOf(policy.readReceiptsAdminsOnly) }; val parsedSlowModeSeconds = slowModeSeconds.value.trim().toLongOrNull(); val capacityValue = groupCapacity.value.trim().ifBlank { null }?.toLongOrNull(); val sampleRateValue = sampleRate.value.trim().toDoubleOrNull(); val slowModeValid = parsedSlowModeSeconds != null && parsedSlowModeSeconds in 0..86_400; val capacityValid = groupCapacity.value.isBlank() || capacityValue in 1L..1_000_000L; val sampleRateValid = previewMode.value != "MEGA" || sampleRateValue != null && sampleRateValue.isFinite() && sampleRateValue in 0.0..1.0
        AlertDialog(
            onDismissRequest = { if (!busy) policyDialog.value = false },
            confirmButton = { GroupPolicySaveButton(onChange, previewMode, parsedSlowModeSeconds, slowModeExemptAdmins, capacityValue, antiAbuseEnabled, sampleRateValue, memberDeleteEnabled, allMutedEnabled, directChatEnabled, inviteEnabled, userIdVisibilityEnabled, photoEnabled, videoFileEnabled, videoEnabled, voiceEnabled, fileEnabled, linkEnabled, joinNoticeEnabled, clearHistoryEnabled, directJoinEnabled, contactCardEnabled, readReceiptEnabled, readReceiptsAdminsOnly, busy, slowModeValid, capacityValid, sampleRateValid, policyDialog)() },
            dismissButton = { GroupPolicyCancelButton(busy, policyDialog)() },
            title = { Text("编辑群策略") },
            text = { GroupPolicyForm(busy, sampleRateValid, sampleRate, slowModeValid, slowModeSeconds, slowModeExemptAdmins, capacityValid, groupCapacity, antiAbuseEnabled, memberDeleteEnabled, allMutedEnabled, directChatEnabled, inviteEnabled, userIdVisibilityEnabled, photoEnabled, videoFileEnabled, videoEnabled, voiceEnabled, fileEnabled, linkEnabled, joinNoticeEnabled, clearHistoryEnabled, directJoinEnabled, contactCardEnabled, readReceiptEnabled, readReceiptsAdminsOnly, previewMode)() }
        ) }
}

@Composable
internal fun PolicyToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles the switch, sending the opposite of the current value. Both the row
    // and the switch ignore input unless enabled is true.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!checked) }, horizontalArrangement = Arrangement.Start) { Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Switch(checked = checked, onCheckedChange = onChange, enabled = enabled) }
}

@Composable
internal fun JoinRequestsSection(requests: List<GroupJoinRequest>, busy: Boolean, onResolve: (String, Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // Whether the buttons are disabled is decided by the caller and passed straight through.
        JoinRequestsSectionContent(busy = busy, onResolve = onResolve, requests = requests)
    }
}

/**
 * Managers and the member themself can always see the user id. Anyone else can see it only when
 * both the group policy and the conversation allow it, and a missing policy or conversation counts
 * as allowing it. Because && binds tighter than ||, the two visibility flags are tested together
 * as one alternative.
 */
internal fun canViewMemberUserId(canManage: Boolean, member: ConversationMember, myUserId: String?, policy: GroupPolicy?, conversation: Conversation?) = canManage || member.user.id == myUserId || (policy?.memberUserIdVisibilityEnabled ?: true) && (conversation?.memberUserIdVisibilityEnabled ?: true)
