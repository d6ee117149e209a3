/*
 * Cancel button for the link-rotation confirmation: it only sets rotateOpenState to false, so
 * rotateInviteLink is never called.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun GroupDetailRotateCancelButton(
    rotateOpenState: MutableState<Boolean>
) {
    TextButton(
        onClick = { setRotateOpen(rotateOpenState, false) }
    ) { Text("取消") }
}
