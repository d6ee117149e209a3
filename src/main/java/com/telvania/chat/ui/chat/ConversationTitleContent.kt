/*
 * Builds the chat top-bar title: a row with an optional group avatar, a badge and the conversation
 * title, over a one-line subtitle. Every branch depends on whether the conversation type is
 * "GROUP". Groups show the member count and who is typing, and tapping them opens group details.
 * Direct chats show typing first, then the peer's presence, then a fixed fallback.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.GroupBadge
import com.telvania.chat.ui.GroupNameColor
import com.telvania.chat.ui.VerificationBadge
import com.telvania.chat.ui.conversationTitle
import com.telvania.chat.ui.presenceText

@Composable
internal fun ConversationTitleContent(
    conversationId: String,
    conversation: Conversation?,
    me: User?,
    typingNames: List<String>,
    directPeer: PublicUser?,
    onOpenGroupDetails: (conversationId: String, openAddMembers: Boolean) -> Unit,
) {
    // A null conversation gets the fallback title literal; otherwise conversationTitle derives the
    // title from the conversation and the current user.
    val title = conversation?.let { conversationTitle(it, me) } ?: "聊天"
    // With a null conversation this compares null to "GROUP" and gives false, so a conversation
    // still loading is drawn as a direct chat.
    val isGroup = conversation?.type == "GROUP"
    Row(
        modifier = Modifier
            .clickable(enabled = isGroup) {
                onOpenGroupDetails(
                    conversationId,
                    false
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isGroup) {
            Avatar(title, 40.dp, conversation?.avatarUrl)
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the text column the remaining row width, so a long title ellipsizes
        // instead of overflowing.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The group badge takes precedence; a direct chat shows a verification badge only
                // once its peer is known.
                if (isGroup) {
                    GroupBadge()
                    Spacer(Modifier.width(6.dp))
                } else if (directPeer != null) {
                    VerificationBadge(
                        directPeer.verificationType,
                        directPeer.verifiedEnterpriseName,
                        Modifier.padding(end = 6.dp)
                    )
                }
                Text(
                    title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (isGroup) GroupNameColor else Color.Unspecified
                )
            }
            if (isGroup) {
                // Null members count as 0. For 3 members and typingNames ["A","B"], the subtitle
                // becomes "3 位成员 · A、B 正在输入…".
                val memberCount = conversation?.members?.size ?: 0
                val subtitle = if (typingNames.isEmpty()) {
                    "$memberCount 位成员"
                } else {
                    "$memberCount 位成员 · ${typingNames.joinToString("、")} 正在输入…"
                }
                Text(
                    subtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (typingNames.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
                )
            } else {
                val subtitle = when {
                    // The order sets the priority: typing beats presence, and a null presenceText
                    // falls back to the same text as a missing peer.
                    typingNames.isNotEmpty() -> "${typingNames.joinToString("、")} 正在输入…"
                    directPeer != null -> presenceText(directPeer) ?: "私聊"
                    else -> "私聊"
                }
                val subtitleColor = when {
                    typingNames.isNotEmpty() -> MaterialTheme.colorScheme.primary
                    // Primary colour marks activity; a null online flag counts as offline.
                    directPeer?.online == true -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(
                    subtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = subtitleColor
                )
            }
        }
    }
}
