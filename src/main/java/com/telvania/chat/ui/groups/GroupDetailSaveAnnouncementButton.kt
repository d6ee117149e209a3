/*
 * Saves the edited announcement by passing the current text to updateAnnouncement and then closing
 * the editor.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun GroupDetailSaveAnnouncementButton(
    viewModel: GroupDetailViewModel,
    announcementState: MutableState<String>,
    announcementOpenState: MutableState<Boolean>,
    state: State<GroupState>
) {
    TextButton(
        onClick = {
            viewModel.updateAnnouncement(announcementText(announcementState))
            setAnnouncementOpen(announcementOpenState, false)
        },
        enabled = !groupState(state).busy
    ) { Text("保存") }
}
