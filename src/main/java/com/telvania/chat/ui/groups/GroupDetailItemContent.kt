/*
 * Renders the header area of a group-detail screen as one lazy-list item: avatar, title, member
 * count, announcement card, invite entry points, admin-only management sections, and the member
 * search box. Data flows in through a snapshot of GroupState and precomputed member lists. User
 * actions go out two ways: dialog requests flip caller-owned MutableState flags, while direct
 * operations call GroupDetailViewModel methods. The privileged flag and the group policy together
 * decide which controls appear.
 */
package com.telvania.chat.ui.groups

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.GroupBadge
import com.telvania.chat.ui.GroupNameColor

/**
 * All dialog and text state is hoisted into caller-owned MutableState fields; this class only
 * reads and writes them. Any dialogs bound to those flags must therefore be observed by the
 * caller.
 */
class GroupDetailItemContent(
  private val privileged: Boolean,
  private val viewModel: GroupDetailViewModel,
  private val filteredMembers: List<ConversationMember>,
  private val state: State<GroupState>,
  private val members: List<ConversationMember>,
  private val conversationId: String,
  private val avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  private val title: MutableState<String>,
  private val titleOpen: MutableState<Boolean>,
  private val announcement: MutableState<String>,
  private val announcementOpen: MutableState<Boolean>,
  private val inviteOpen: MutableState<Boolean>,
  private val rotateOpen: MutableState<Boolean>,
  private val memberQuery: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.Content() {
            // Both conversation and policy are nullable, for example before loading finishes, so
            // every use below falls back to a default.
            val conversation = state.value.conversation
            val policy = state.value.policy
            // Owners/admins always may invite; ordinary members only when the group policy allows it
            val canInvite = privileged || policy?.memberInviteEnabled == true
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Avatar(conversation?.title ?: "群聊", 72.dp, conversation?.avatarUrl)
                Column(
                    modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GroupBadge()
                        Text(
                            conversation?.title ?: "群聊",
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.headlineSmall,
                            color = GroupNameColor,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        "${members.size} 位成员 · 群 ID ${conversationId.take(8)}",
                        modifier = Modifier.padding(top = 5.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (privileged) {
                    Column {
                        TextButton(
                            onClick = { avatarPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                            enabled = !state.value.busy,
                        ) { Text("换头像") }
                        TextButton(
                            onClick = {
                                title.value = state.value.conversation?.title.orEmpty()
                                titleOpen.value = true
                            },
                        ) { Text("改名") }
                    }
                }
            }
            if (!privileged) {
                Text(
                    "仅群主和管理员可修改群资料，普通成员仅可查看。",
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Card(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                GroupDetailAnnouncementContent(privileged, state, announcement, announcementOpen).Content()
            }
            // This button and the icon button in the members row both set the same inviteOpen
            // flag, so they open the same invite flow.
            if (canInvite) {
                Button(
                    onClick = { inviteOpen.value = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                ) {
                    Text("邀请成员")
                }
            }
            if (privileged) {
                GroupPolicySection(
                    policy = policy,
                    enabled = true,
                    busy = state.value.busy,
                    onChange = GroupDetailSavePolicy(viewModel),
                )
            }
            if (privileged) {
                GovernanceSection(
                    reports = state.value.reports,
                    cases = state.value.abuseCases,
                    busy = state.value.busy,
                    onResolveReport = GroupDetailReportHandler(viewModel),
                    onResolveCase = GroupDetailAbuseHandler(viewModel),
                )
                InviteLinkSection(
                    link = state.value.inviteLink,
                    busy = state.value.busy,
                    directJoinEnabled = policy?.directJoinEnabled ?: conversation?.directJoinEnabled == true,
                    ensure = GroupDetailEnsureInviteLink(viewModel),
                    rotate = { rotateOpen.value = true },
                    revoke = GroupDetailRevokeInviteLink(viewModel),
                )
                JoinRequestsSection(
                    requests = state.value.joinRequests,
                    busy = state.value.busy,
                    onResolve = viewModel::respondToJoinRequest,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "群成员",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                if (canInvite) {
                    TextButton(onClick = { inviteOpen.value = true }) {
                        Icon(Icons.Default.PersonAdd, contentDescription = "邀请成员")
                    }
                }
            }
            OutlinedTextField(
                value = memberQuery.value,
                onValueChange = { memberQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                label = { Text("搜索群成员") },
                placeholder = { Text("昵称或 UID") },
                singleLine = true,
            )
            // Only the emptiness of filteredMembers is used here; when nothing matches the current
            // query, a hint replaces the results.
            if (filteredMembers.isEmpty()) {
                Text(
                    "未找到匹配成员",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
  }
}
