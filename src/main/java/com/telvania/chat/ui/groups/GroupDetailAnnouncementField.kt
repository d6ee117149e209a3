/*
 * Shows an outlined text field bound to a caller-owned announcement string. Each keystroke is
 * written back through setAnnouncement, and the save button later reads the same text through
 * announcementText.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun GroupDetailAnnouncementField(
    announcementState: MutableState<String>
) {
    // maxLines caps the field's visible height at six lines, but it does not limit how much text
    // can be entered.
    OutlinedTextField(
        value = announcementText(announcementState),
        onValueChange = { v -> setAnnouncement(announcementState, v) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("公告内容") },
        maxLines = 6
    )
}
