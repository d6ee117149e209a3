/*
 * Confirm button for replacing the invite link: it calls rotateInviteLink and then closes the
 * confirmation by clearing rotateOpenState.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun GroupDetailRotateLinkButton(
    viewModel: GroupDetailViewModel,
    rotateOpenState: MutableState<Boolean>,
    state: State<GroupState>
) {
    TextButton(
        onClick = { viewModel.rotateInviteLink(); setRotateOpen(rotateOpenState, false) },
        enabled = !groupState(state).busy
    ) { Text("确认更换") }
}
