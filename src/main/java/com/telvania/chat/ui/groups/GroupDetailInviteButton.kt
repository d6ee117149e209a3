/*
 * Sends an invite through the view model and then closes the invite panel by clearing its open
 * flag.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun GroupDetailInviteButton(
    viewModel: GroupDetailViewModel,
    inviteOpenState: MutableState<Boolean>,
    state: State<GroupState>
) {
    TextButton(
        onClick = { viewModel.invite(); setInviteOpen(inviteOpenState, false) },
        enabled = groupState(state).selected.isNotEmpty() && !groupState(state).busy
    ) { GroupDetailInviteLabel(state) }
}
