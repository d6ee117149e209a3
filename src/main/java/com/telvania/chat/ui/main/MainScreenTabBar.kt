/*
 * Draws the four-item bottom bar, where each item compares against and writes the same
 * caller-owned tab index, so a click sets it to a value from 0 through 3. Badges come from the
 * conversation list and from the UI state.
 */
package com.telvania.chat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.telvania.chat.data.api.Conversation

//底部导航栏
@Composable
fun MainScreenTabBar(
    tab: MutableIntState,
    state: State<MainUiState>,
    conversations: State<List<Conversation>>
) {
    NavigationBar {
        // The unread total is computed on each recomposition from the current conversation list
        // and shown only on the chat item.
        val chatUnread = totalConversationUnread(conversations.value)
        NavigationBarItem(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            icon = { UnreadBadgeIcon(chatUnread) },
            label = { Text("聊天") },
        )
        // Only invitations whose status is exactly PENDING count; for example, 2 pending
        // invitations plus 3 incoming friend requests give a badge of 5.
        val friendBadgeCount =
            state.value.invitations.count { it.status == "PENDING" } +
                    state.value.incomingFriendRequests.size
        NavigationBarItem(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            icon = {
                FriendRequestsBadgeIcon(friendBadgeCount)
            },
            label = { Text("通讯录") },
        )
        NavigationBarItem(
            selected = tab.intValue == 2,
            onClick = { tab.intValue = 2 },
            icon = { Icon(Icons.Default.Forum, "朋友圈") },
            label = { Text("朋友圈") },
        )
        NavigationBarItem(
            selected = tab.intValue == 3,
            onClick = { tab.intValue = 3 },
            icon = { Icon(Icons.Default.Person, null) },
            label = { Text("我") },
        )
    }
}
