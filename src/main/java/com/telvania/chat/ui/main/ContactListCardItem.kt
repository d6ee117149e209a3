/*
 * Renders a full-width card with 16dp rounded corners in a lazy list item, holding one contact
 * action row. The row's subtitle and badge count show pending friend requests plus invitations,
 * and a click switches the contact section.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ContactListCardItem(
    state: MainUiState,
    pendingInvitations: Int,
    section: MutableState<String>
) {
    Card(Modifier.fillMaxWidth().padding(12.dp), RoundedCornerShape(16.dp), CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
        // Adds incoming friend requests to pendingInvitations, so 2 requests and 1 invitation give
        // 3; the row uses this both as its count and in its subtitle.
        val pendingCount: Int = state.incomingFriendRequests.size + pendingInvitations
        val imageVector: ImageVector = Icons.Default.PersonAdd
        // Zero shows a fixed subtitle; any other count is placed in front of the pending text.
        val str: String = if (pendingCount == 0) "好友申请、群聊邀请与更多功能" else "$pendingCount 项申请或邀请待处理"
        // Keyed on section, so the same click lambda survives recomposition until another
        // MutableState is passed; it sets the section to "features".
        val onClick: Function0<Unit> = remember(section) { { setContactSection(section, "features") } }
        ContactActionRow(imageVector, "新的朋友", str, pendingCount, onClick)
    }
}
