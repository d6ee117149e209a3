/*
 * Closes the announcement editor by setting its open flag to false; the edited text in the
 * announcement state is left untouched.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun GroupDetailCancelAnnouncementButton(
    announcementOpenState: MutableState<Boolean>
) {
    TextButton(
        onClick = { setAnnouncementOpen(announcementOpenState, false) }
    ) { Text("取消") }
}
