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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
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
import com.telvania.chat.data.api.GroupInviteLink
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
fun GroupDetailScreen(conversationId: String, onBack: () -> Unit, onFinished: () -> Unit, initialManagementMode: Boolean = false, model: GroupDetailViewModel = hiltViewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    val renameDialog = remember { mutableStateOf(false) }
    val renameValue = remember { mutableStateOf("") }
    val announcementDialog = remember { mutableStateOf(false) }
    val announcementValue = remember { mutableStateOf("") }
    // When the screen is opened in management mode, the invite dialog starts out already showing.
    val showInvite = remember { mutableStateOf(initialManagementMode) }
    val clearDialog = remember { mutableStateOf(false) }
    val memberQuery = remember { mutableStateOf("") }
    val userIdDialogMember = remember { mutableStateOf<ConversationMember?>(null) }
    val pendingDanger = remember { mutableStateOf<PendingGroupDanger?>(null) }
    // OpenDocument gives back a null uri if the user cancels the picker, so an upload only starts
    // after a document has been chosen.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) model.uploadAvatar(uri) }
    // This effect is keyed on both error and notice. It restarts only when one of them changes, so
    // the same message reported twice in a row does not run it again.
    LaunchedEffect(state.error, state.notice) {
        GroupDetailScreen1(
            state = state,
            snack = snack,
            model = model
        )
    }
    // This effect runs again every time state.finished changes, including once on first
    // composition.
    LaunchedEffect(state.finished) {
        GroupDetailScreen2(
            onFinished = onFinished,
            state = state
        )
    }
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
    Scaffold(topBar = { GroupDetailScreen3(onBack) }, snackbarHost = { GroupDetailScreen4(snack) }) { padding ->
        GroupDetailScreen5(
            padding = padding,
            state = state,
            membersForSearch = membersForSearch,
            conversationId = conversationId,
            canManage = canManage,
            avatarPicker = avatarPicker,
            model = model,
            visibleMembers = visibleMembers,
            meRole = meRole,
            announcementValue = announcementValue,
            announcementDialog = announcementDialog,
            renameValue = renameValue,
            renameDialog = renameDialog,
            showInvite = showInvite,
            clearDialog = clearDialog,
            memberQuery = memberQuery,
            userIdDialogMember = userIdDialogMember,
            pendingDanger = pendingDanger
        )
    }; if (announcementDialog.value) AlertDialog(onDismissRequest = { announcementDialog.value = false }, confirmButton = { GroupDetailScreen7(model, announcementValue, announcementDialog, state) }, dismissButton = { GroupDetailScreen8(announcementDialog) }, title = { GroupDetailScreenLambda14() }, text = { GroupDetailScreen9(announcementValue) })
    // Each of these dialogs is shown while its flag is true, and dismissing it sets the flag back
    // to false.
    if (renameDialog.value) AlertDialog(onDismissRequest = { renameDialog.value = false }, confirmButton = { GroupDetailScreen11(model, renameValue, renameDialog, state) }, dismissButton = { GroupDetailScreen12(renameDialog) }, title = { GroupDetailScreenLambda18() }, text = { GroupDetailScreen13(renameValue) })
    if (clearDialog.value) AlertDialog(onDismissRequest = { clearDialog.value = false }, confirmButton = { GroupDetailScreen15(model, clearDialog, state) }, dismissButton = { GroupDetailScreen16(clearDialog) }, title = { GroupDetailScreenLambda22() }, text = { Text("只会清掉你这边已同步的加密历史，点前密钥材料也会尝试删除，不影响其他成员。") })
    if (showInvite.value) AlertDialog(onDismissRequest = { showInvite.value = false }, confirmButton = { GroupDetailScreen18(model, showInvite, state) }, dismissButton = { GroupDetailScreen19(showInvite) }, title = { GroupDetailScreenLambda25() }, text = { GroupDetailScreen20(inviteContacts, state, model) })
    userIdDialogMember.value?.let { member ->
        val canEditAlias = canManage && member.user.id != state.meId && member.role == "MEMBER"
        AlertDialog(onDismissRequest = { userIdDialogMember.value = null }, confirmButton = { GroupDetailScreen21_2(userIdDialogMember) }, title = { GroupDetailScreen21_3(member) }, text = { GroupDetailScreen21_4(member, canManage, clipboard, meRole, model, canEditAlias, state, userIdDialogMember, pendingDanger) })
    }
    pendingDanger.value?.let { danger ->
        val targetName = danger.member?.user?.let { it.displayName.ifBlank { it.username } }
        // Any action other than REMOVE, TRANSFER or DISSOLVE is treated as leaving the group, both
        // for the title and for the body text.
        val title = when (danger.action) { "REMOVE" -> "移出群成员？"; "TRANSFER" -> "转让群主身份？"; "DISSOLVE" -> "解散群聊？"; else -> "退出群聊？" }
        // For a leave action, the caller's own role decides the text: an owner is told to transfer
        // ownership or dissolve the group first.
        val text = when (danger.action) { "REMOVE" -> "确定将 $targetName 移出群聊吗？"; "TRANSFER" -> "你将成为普通成员，$targetName 将成为新的群主。"; "DISSOLVE" -> "解散后所有成员都不能继续发送消息或领取红包，此操作不可撤销。"; else -> if (meRole == "OWNER") "你是群主，退出前必须先转让群主身份或解散群聊。" else "退出后将从你的会话列表移除该群，确定退出吗？" }
        AlertDialog(onDismissRequest = { pendingDanger.value = null }, confirmButton = { GroupDetailScreen22_2(danger, model, pendingDanger, state) }, dismissButton = { GroupDetailScreen22_3(pendingDanger) }, title = { GroupDetailScreen22_4(title) }, text = { GroupDetailScreen22_5(text) })
    }
}

@Composable
private fun GovernanceSection(rows: List<ConversationReport>, appeals: List<AbuseCase>, canManage: Boolean, onCreate: (String, String) -> Unit, onAppeal: (String, String) -> Unit) {
    // Every section card fills the width and has a 16dp top gap, so the sections stack with even
    // spacing.
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        GovernanceSectionContent(
            rows = rows,
            appeals = appeals,
            onAppeal = onAppeal,
            canManage = canManage,
            onCreate = onCreate
        )
    }
}

@Composable
private fun GroupPolicySection(policy: GroupPolicy?, canManage: Boolean, compactPanel: Boolean, onUpdate: (UpdateGroupPolicyRequest) -> Unit) {
    // Whether the policy editor is open is local to this section and is not part of the view model
    // state.
    val policyDialog = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        GroupPolicySection1(
            policy = policy,
            canManage = canManage,
            compactPanel = compactPanel,
            policyDialog = policyDialog
        )
    }
    // The drafts are keyed on policy, so a new policy object resets every field to the server's
    // values. Validation rules: slow mode must parse to a value in 0..86400. Capacity may be
    // blank, but any other entry must be an integer in 1..1,000,000. The sample rate is checked
    // only in MEGA mode, where it must be finite and in 0.0..1.0. For example, "90000" seconds
    // fails, capacity "0" fails, and a rate of "1.5" fails only under MEGA.
    if (policyDialog.value && policy != null) { val previewMode = remember(policy) { mutableStateOf(policy.deliveryMode) }; val sampleRate = remember(policy) { mutableStateOf(policy.sampleRate.toString()) }; val slowModeSeconds = remember(policy) { mutableStateOf(policy.slowModeSeconds.toString()) }; val slowModeExemptAdmins = remember(policy) { mutableStateOf(policy.slowModeExemptAdmins) }; val groupCapacity = remember(policy) { mutableStateOf(policy.capacity?.toString().orEmpty()) }; val antiAbuseEnabled = remember(policy) { mutableStateOf(policy.antiAbuseEnabled) }; val memberDeleteEnabled = remember(policy) { mutableStateOf(policy.memberMessageDeleteEnabled) }; val allMutedEnabled = remember(policy) { mutableStateOf(policy.allMuted) }; val directChatEnabled = remember(policy) { mutableStateOf(policy.memberDirectChatEnabled) }; val inviteEnabled = remember(policy) { mutableStateOf(policy.memberInviteEnabled) }; val aliasVisibilityEnabled = remember(policy) { mutableStateOf(policy.memberUserIdVisibilityEnabled) }; val photoEnabled = remember(policy) { mutableStateOf(policy.photoMessagesEnabled) }; val videoFileEnabled = remember(policy) { mutableStateOf(policy.videoFileMessagesEnabled) }; val videoEnabled = remember(policy) { mutableStateOf(policy.videoMessagesEnabled) }; val voiceEnabled = remember(policy) { mutableStateOf(policy.voiceMessagesEnabled) }; val fileEnabled = remember(policy) { mutableStateOf(policy.fileMessagesEnabled) }; val linkEnabled = remember(policy) { mutableStateOf(policy.linkMessagesEnabled) }; val joinNoticeEnabled = remember(policy) { mutableStateOf(policy.memberJoinNoticeEnabled) }; val clearHistoryEnabled = remember(policy) { mutableStateOf(policy.clearHistoryEnabled) }; val directJoinEnabled = remember(policy) { mutableStateOf(policy.directJoinEnabled) }; val contactCardEnabled = remember(policy) { mutableStateOf(policy.contactCardsEnabled) }; val readReceiptEnabled = remember(policy) { mutableStateOf(policy.readReceiptsEnabled) }; val readReceiptsAdminsOnly = remember(policy) { mutableStateOf(policy.readReceiptsAdminsOnly) }; val timedValue = slowModeSeconds.value.trim().toLongOrNull(); val capacityValue = groupCapacity.value.trim().ifBlank { null }?.toLongOrNull(); val sampleRateValue = sampleRate.value.trim().toDoubleOrNull(); val timedSeconds = timedValue != null && timedValue in 0..86_400; val persistentCapacity = groupCapacity.value.isBlank() || capacityValue in 1..1_000_000; val sampleRateValid = previewMode.value != "MEGA" || sampleRateValue != null && sampleRateValue.isFinite() && sampleRateValue in 0.0..1.0
        AlertDialog(
            onDismissRequest = { if (!compactPanel) policyDialog.value = false },
            confirmButton = { GroupPolicySection3(onUpdate, previewMode, timedValue, slowModeExemptAdmins, capacityValue, antiAbuseEnabled, sampleRateValue, memberDeleteEnabled, allMutedEnabled, directChatEnabled, inviteEnabled, aliasVisibilityEnabled, photoEnabled, videoFileEnabled, videoEnabled, voiceEnabled, fileEnabled, linkEnabled, joinNoticeEnabled, clearHistoryEnabled, directJoinEnabled, contactCardEnabled, readReceiptEnabled, readReceiptsAdminsOnly, compactPanel, timedSeconds, persistentCapacity, sampleRateValid, policyDialog) },
            dismissButton = { GroupPolicySection4(compactPanel, policyDialog) },
            title = { GroupPolicySectionLambda40() },
            text = { GroupPolicySection5(compactPanel, sampleRateValid, sampleRate, timedSeconds, slowModeSeconds, slowModeExemptAdmins, persistentCapacity, groupCapacity, antiAbuseEnabled, memberDeleteEnabled, allMutedEnabled, directChatEnabled, inviteEnabled, aliasVisibilityEnabled, photoEnabled, videoFileEnabled, videoEnabled, voiceEnabled, fileEnabled, linkEnabled, joinNoticeEnabled, clearHistoryEnabled, directJoinEnabled, contactCardEnabled, readReceiptEnabled, readReceiptsAdminsOnly, previewMode) }
        ) }
}

@Composable
private fun PolicyToggle(label: String, enabled: Boolean, canManage: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles the switch, sending the opposite of the current value. Both the row
    // and the switch ignore input unless canManage is true.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(enabled = canManage) { onChange(!enabled) }, horizontalArrangement = Arrangement.Start) { Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Switch(checked = enabled, onCheckedChange = onChange, enabled = canManage) }
}

@Composable
private fun InviteLinkSection(link: GroupInviteLink, canManage: Boolean, compact: Boolean, onGenerate: () -> Unit, onReveal: () -> Unit, onCopied: () -> Unit) {
    // The clipboard and context are read here, inside composition, and handed to the content,
    // which needs them for its copy and share actions.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        InviteLinkSectionContent(
            compact = compact,
            canManage = canManage,
            link = link,
            onReveal = onReveal,
            onCopied = onCopied,
            clipboard = clipboard,
            context = context,
            onGenerate = onGenerate
        )
    }
}

@Composable
private fun JoinRequestsSection(requests: List<GroupJoinRequest>, canCancel: Boolean, onCancel: (String, Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // Whether requests can be cancelled is decided by the caller and passed straight through.
        JoinRequestsSectionContent(canCancel = canCancel, onCancel = onCancel, requests = requests)
    }
}

/**
 * Managers and the member themself can always see the user id. Anyone else can see it only when
 * both the group policy and the conversation allow it, and a missing policy or conversation counts
 * as allowing it. Because && binds tighter than ||, the two visibility flags are tested together
 * as one alternative.
 */
internal fun canViewMemberUserId(canManage: Boolean, member: ConversationMember, myUserId: String?, policy: GroupPolicy?, conversation: Conversation?) = canManage || member.user.id == myUserId || (policy?.memberUserIdVisibilityEnabled ?: true) && (conversation?.memberUserIdVisibilityEnabled ?: true)
