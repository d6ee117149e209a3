/*
 * Renders a group announcement card: a title row with an edit button shown only when privileged,
 * then the announcement text or a placeholder. Pressing the button copies the stored announcement
 * from GroupState into the announcement state and only then sets announcementOpen, so any reader
 * of both states sees the current text once the flag is true.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class GroupDetailAnnouncementContent(
        private val privileged: Boolean,
        private val state: State<GroupState>,
        private val announcement: MutableState<String>,
        private val announcementOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
                modifier = Modifier.padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the row's free width, pushing the edit button to the row's end.
                Text(
                        text = "群公告",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                )
                if (privileged) {
                    TextButton(
                            onClick = {
                                announcement.value = state.value.conversation?.announcement ?: ""
                                announcementOpen.value = true
                            },
                    ) { Text("编辑") }
                }
            }
            // A null conversation, a null announcement or blank text such as "  " all fall back to
            // the placeholder.
            Text(
                    text = state.value.conversation?.announcement?.takeIf { it.isNotBlank() }
                                    ?: "暂无公告",
                    modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}
