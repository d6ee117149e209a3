/*
 * Composables for the group detail screen that read a GroupState snapshot for the busy flag, the
 * caller's id and the policy, and send every change through GroupDetailViewModel. Dialogs are
 * driven by MutableState holders owned by the caller: a button runs its action, then writes false
 * or null to close its dialog. Removing a member, handing the group over, dissolving and leaving
 * take two steps. GroupMemberActions stores a PendingGroupDanger and closes the member dialog;
 * GroupDangerConfirmButton then reads that action string, runs it and clears the holder. Roles are
 * compared as the plain strings OWNER, ADMIN and MEMBER.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.formatTime

// The pieces of the group detail screen that GroupDetailScreen, GroupDetailContent and the
// section cards call by name.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GroupDetailTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("群聊信息") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
    )
}

/** Shown above the members of a dissolved group, in place of the leave and dissolve buttons. */
@Composable
internal fun GroupDissolvedBadge() {
    Text(
        "该群聊已解散，成员不能再发送消息",
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        color = DangerRed,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Saves the trimmed title and closes the dialog; the view model rejects a blank one. */
@Composable
internal fun GroupDetailSaveTitleButton(
    viewModel: GroupDetailViewModel,
    titleState: MutableState<String>,
    titleOpenState: MutableState<Boolean>,
    state: GroupState,
) {
    // The field text is passed exactly as typed, and the dialog closes in the same click whatever
    // updateTitle then does with it.
    TextButton(
        onClick = {
            viewModel.updateTitle(titleState.value)
            titleOpenState.value = false
        },
        enabled = !state.busy,
    ) { Text("保存") }
}

/**
 * What can be done with one member: see and copy the user id where it may be seen; a manager
 * mutes or removes a plain member; the owner makes a member an administrator (or back) and hands
 * the group over. Removing and handing over ask again through [pendingDanger].
 */
@Composable
internal fun GroupMemberActions(
    member: ConversationMember,
    canManage: Boolean,
    clipboard: ClipboardManager,
    myRole: String,
    viewModel: GroupDetailViewModel,
    canModerate: Boolean,
    state: GroupState,
    memberDialog: MutableState<ConversationMember?>,
    pendingDanger: MutableState<PendingGroupDanger?>,
) {
    // The internal id is what every action below sends; displayUserId is only shown and copied.
    val userId = member.user.id
    Column {
        // Whether the id row appears is decided from the manager flag, the member, the caller's
        // own id, the group policy and the conversation together.
        if (canViewMemberUserId(canManage, member, state.meId, state.policy, state.conversation)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("用户 ID：${member.user.displayUserId}", modifier = Modifier.weight(1f))
                // The copied text is the same displayUserId shown beside it, not the internal id.
                TextButton(onClick = { clipboard.setText(AnnotatedString(member.user.displayUserId)) }) { Text("复制") }
            }
        }
        // canModerate is worked out by the caller; here it gates muting and removal as a whole.
        if (canModerate) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("禁言", modifier = Modifier.weight(1f))
                // Durations are in minutes: 1440 is 24 × 60, one day. Each choice mutes at once
                // and closes the member dialog.
                listOf(10 to "10 分钟", 60 to "1 小时", 1440 to "1 天").forEach { (minutes, label) ->
                    TextButton(onClick = { viewModel.mute(userId, minutes); memberDialog.value = null }, enabled = !state.busy) { Text(label) }
                }
            }
            // Unmuting is offered only while mutedUntil is set; it is sent as mute with null
            // minutes.
            if (member.mutedUntil != null) {
                TextButton(onClick = { viewModel.mute(userId, null); memberDialog.value = null }, enabled = !state.busy) { Text("解除禁言") }
            }
            // Removal is not run here: the member is stored with "REMOVE" for the confirmation,
            // and the member dialog closes so that only the confirmation shows.
            TextButton(onClick = { pendingDanger.value = PendingGroupDanger("REMOVE", member); memberDialog.value = null }, enabled = !state.busy) {
                Text("移出群聊", color = DangerRed)
            }
        }
        // Role and ownership changes appear only for the owner and never on the owner's own row.
        if (myRole == "OWNER" && userId != state.meId) {
            // This is a toggle: an ADMIN goes back to MEMBER, and any other role becomes ADMIN.
            val admin = member.role == "ADMIN"
            TextButton(onClick = { viewModel.changeRole(userId, if (admin) "MEMBER" else "ADMIN"); memberDialog.value = null }, enabled = !state.busy) {
                Text(if (admin) "取消管理员" else "设为管理员")
            }
            // Handing over is deferred in the same way as removal, under the action "TRANSFER".
            TextButton(onClick = { pendingDanger.value = PendingGroupDanger("TRANSFER", member); memberDialog.value = null }, enabled = !state.busy) {
                Text("转让群主")
            }
        }
    }
}

/** Runs the confirmed action; anything but REMOVE, TRANSFER and DISSOLVE is leaving. */
@Composable
internal fun GroupDangerConfirmButton(
    danger: PendingGroupDanger,
    viewModel: GroupDetailViewModel,
    pendingDanger: MutableState<PendingGroupDanger?>,
    state: GroupState,
) {
    // userId falls back to an empty string when the pending action has no member, as with
    // dissolving or leaving. Clearing pendingDanger afterwards closes the confirmation.
    TextButton(
        onClick = {
            val userId = danger.member?.user?.id.orEmpty()
            when (danger.action) {
                "REMOVE" -> viewModel.remove(userId)
                "TRANSFER" -> viewModel.transfer(userId)
                "DISSOLVE" -> viewModel.dissolve()
                else -> viewModel.leave()
            }
            pendingDanger.value = null
        },
        enabled = !state.busy,
    ) { Text("确定", color = DangerRed) }
}

/** The policy card: the main settings at a glance, and the editor's entry for managers. */
@Composable
internal fun GroupPolicySummary(policy: GroupPolicy?, enabled: Boolean, busy: Boolean, policyDialog: MutableState<Boolean>) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("群策略", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The edit entry needs both the caller's permission and a loaded policy, so the editor
            // never opens on a null policy.
            if (enabled && policy != null) {
                TextButton(onClick = { policyDialog.value = true }, enabled = !busy) { Text("编辑策略") }
            }
        }
        // A null policy is treated as still loading.
        if (policy == null) {
            Text("正在加载群策略…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Maps each flag to 开 (on) or 关 (off).
            val on: (Boolean) -> String = { if (it) "开" else "关" }
            // slowModeSeconds is shown raw in seconds, and a null capacity reads as 不限
            // (unlimited).
            Text(
                "消息模式 ${policy.deliveryMode} · 慢速模式 ${policy.slowModeSeconds} 秒 · 群容量 ${policy.capacity ?: "不限"}\n" +
                    "全员禁言 ${on(policy.allMuted)} · 成员邀请 ${on(policy.memberInviteEnabled)} · 链接直接入群 ${on(policy.directJoinEnabled)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The pending join requests, each approved or rejected through [onResolve] (request id, approve). */
@Composable
internal fun ColumnScope.JoinRequestsSectionContent(busy: Boolean, onResolve: (String, Boolean) -> Unit, requests: List<GroupJoinRequest>) {
    Column(Modifier.padding(14.dp)) {
        Text("入群申请", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // Only PENDING requests are listed. A list holding only resolved requests still shows the
        // empty message.
        val pending = requests.filter { it.status == "PENDING" }
        if (pending.isEmpty()) {
            Text("暂无待审批的入群申请", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        pending.forEach { request ->
            val name = request.requester.displayName.ifBlank { request.requester.username }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(name, 36.dp, request.requester.avatarUrl)
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(name)
                    Text("申请于 ${formatTime(request.createdAt)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The same request id goes to onResolve with false to reject and true to approve;
                // both buttons are disabled while busy.
                TextButton(onClick = { onResolve(request.id, false) }, enabled = !busy) { Text("拒绝") }
                TextButton(onClick = { onResolve(request.id, true) }, enabled = !busy) { Text("同意") }
            }
        }
    }
}
