/*
 * Draws the send button, which passes the selected ids and role to onInvite and then clears the
 * selection.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.MeetingDetailInviteButton(
    state: MeetingDirectoryUiState,
    onInvite: (List<String>, String) -> Unit,
    invitedIds: MutableState<Set<String>>,
    inviteRole: MutableState<String>,
) {
    Button(
        onClick = {
            onInvite(invitedIds.value.toList(), inviteRole.value)
            invitedIds.value = emptySet()
        },
        enabled = invitedIds.value.isNotEmpty() && !state.busy,
    ) {
        Text("发送邀请")
    }
}
