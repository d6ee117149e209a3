/*
 * Lays out the five action rows of the contacts hub, separating them with thin dividers inset
 * 68.dp from the start, and hands every click straight to the caller's lambda. Only the first two
 * rows carry badges: the friend-request count is read from the state list, while the invitation
 * count arrives precomputed as pendingInvitations.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

//新的朋友中心
//申请列表·群聊邀请·添加好友·发起群聊·进群
@Composable
fun ColumnScope.NewFriendsHubRows(
    state: MainUiState,
    onShowRequests: () -> Unit,
    pendingInvitations: Int,
    onShowInvitations: () -> Unit,
    openSearch: () -> Unit,
    createGroup: () -> Unit,
    onJoin: () -> Unit,
) {

    // With no incoming requests the subtitle shows a fixed hint; with 3, it shows that count as
    // pending, and the badge uses the same list size.
    ContactActionRow(
        icon = Icons.Default.PersonAdd,
        title = "新的朋友",
        subtitle = if (state.incomingFriendRequests.isEmpty()) {
            "好友申请与验证消息"
        } else {
            "${state.incomingFriendRequests.size} 条申请待处理"
        },
        badgeCount = state.incomingFriendRequests.size,
        onClick = onShowRequests,
    )
    HorizontalDivider(Modifier.padding(start = 68.dp), thickness = 0.5.dp)
    // Same pattern as the row above, but keyed on pendingInvitations being exactly zero instead of
    // on a list.
    ContactActionRow(
        icon = Icons.Default.Mail,
        title = "群聊邀请",
        subtitle = if (pendingInvitations == 0) {
            "查看群聊邀请"
        } else {
            "$pendingInvitations 个邀请待处理"
        },
        badgeCount = pendingInvitations,
        onClick = onShowInvitations,
    )
    HorizontalDivider(Modifier.padding(start = 68.dp), thickness = 0.5.dp)
    // This row and the ones after it pass no badgeCount and use fixed subtitles.
    ContactActionRow(
        icon = Icons.Default.PersonSearch,
        title = "添加好友",
        subtitle = "通过 5 位用户 ID 或完整用户名查找",
        onClick = openSearch,
    )
    HorizontalDivider(Modifier.padding(start = 68.dp), thickness = 0.5.dp)
    ContactActionRow(
        icon = Icons.Default.GroupAdd,
        title = "发起群聊",
        subtitle = "选择联系人创建群聊",
        onClick = createGroup,
    )
    HorizontalDivider(Modifier.padding(start = 68.dp), thickness = 0.5.dp)
    ContactActionRow(
        icon = Icons.Default.Groups,
        title = "进群",
        subtitle = "扫一扫或通过邀请链接进群",
        onClick = onJoin,
    )
}
