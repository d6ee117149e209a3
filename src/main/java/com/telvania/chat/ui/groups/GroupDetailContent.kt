/*
 * Shows a group's detail screen as one scrolling lazy list. The list holds a header item, a
 * dissolved badge when the group has one, one row per filtered member and, for groups that are not
 * dissolved, a danger-actions item. All state comes from the caller as plain values and shared
 * State holders. The header is built by GroupDetailItemContent and the last item by
 * GroupDangerItem. Both receive the same holders, so a write made by any of them is seen by
 * everything else holding that object.
 */
package com.telvania.chat.ui.groups

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.groupMemberNameColor

/**
 * Owns no state of its own; each MutableState field is shared with the caller. Tapping a member
 * row writes memberAction here, and the header and danger item write their own holders.
 */
internal class GroupDetailContent(
    private val state: State<GroupState>,
    private val members: List<ConversationMember>,
    private val conversationId: String,
    private val privileged: Boolean,
    private val avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val viewModel: GroupDetailViewModel,
    private val filteredMembers: List<ConversationMember>,
    private val myRole: String,
    private val title: MutableState<String>,
    private val titleOpen: MutableState<Boolean>,
    private val announcement: MutableState<String>,
    private val announcementOpen: MutableState<Boolean>,
    private val inviteOpen: MutableState<Boolean>,
    private val rotateOpen: MutableState<Boolean>,
    private val memberQuery: MutableState<String>,
    private val memberAction: MutableState<ConversationMember?>,
    private val dangerAction: MutableState<PendingGroupDanger?>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, e.g.
     * content(padding). The caller's padding is applied before the extra 20.dp content padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
        ) {
            // The header is a single list item, so it scrolls with the rows. It gets both the full
            // members list and filteredMembers, plus memberQuery, but not memberAction,
            // dangerAction or myRole.
            item {
                GroupDetailItemContent(
                    state = state,
                    members = members,
                    conversationId = conversationId,
                    privileged = privileged,
                    avatarPicker = avatarPicker,
                    viewModel = viewModel,
                    filteredMembers = filteredMembers,
                    title = title,
                    titleOpen = titleOpen,
                    announcement = announcement,
                    announcementOpen = announcementOpen,
                    inviteOpen = inviteOpen,
                    rotateOpen = rotateOpen,
                    memberQuery = memberQuery,
                ).run { Content() }
            }
            // Only whether dissolvedAt is non-null matters here; its value is not used.
            state.value.conversation?.dissolvedAt?.let {
                item { GroupDissolvedBadge() }
            }
            // Keying rows by user id keeps each row's identity stable as the filter changes.
            // Compose lazy lists reject duplicate keys, so filteredMembers must not repeat a user.
            items(filteredMembers, key = { it.user.id }) { member ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { memberAction.value = member }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank display name, e.g. "  ", falls back to the username; the text line
                    // below uses the same rule.
                    Avatar(member.user.displayName.ifBlank { member.user.username }, 42.dp, member.user.avatarUrl)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(member.user.displayName.ifBlank { member.user.username }, color = groupMemberNameColor(member.role))
                        // The @username line appears only when canViewMemberUserId allows it,
                        // judged from the privilege flag, the viewer's id, the policy and the
                        // conversation.
                        if (canViewMemberUserId(privileged, member, state.value.meId, state.value.policy, state.value.conversation)) {
                            Text("@${member.user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // mutedUntil is shown exactly as stored, with no formatting.
                        if (member.mutedUntil != null) {
                            Text("禁言至 ${member.mutedUntil}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Roles are matched as exact strings, so "OWNER" and "ADMIN" get their own
                    // labels and any other value, such as "admin", gets the plain member label.
                    Text(
                        if (member.role == "OWNER") "群主" else if (member.role == "ADMIN") "管理员" else "成员",
                        color = groupMemberNameColor(member.role),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Uses the inverse of the badge condition, so each render shows exactly one of the
            // badge or the danger item.
            if (state.value.conversation?.dissolvedAt == null) {
                item {
                    GroupDangerItem(
                        myRole = myRole,
                        dangerAction = dangerAction,
                        state = state,
                    )
                }
            }
        }
    }
}
