/*
 * Cancel button for the invite panel: it only clears inviteOpenState and never calls the view
 * model.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The label lambda is created once at file level and invoked inside the button's content.
 */
private val inviteCancelLabel: @Composable () -> Unit =
    { Text("取消") }

@Composable
fun GroupDetailInviteCancelButton(
    inviteOpenState: MutableState<Boolean>
) {
    TextButton(
        onClick = { setInviteOpen(inviteOpenState, false) }
    ) { inviteCancelLabel() }
}
