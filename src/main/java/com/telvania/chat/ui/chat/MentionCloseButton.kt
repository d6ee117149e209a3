/*
 * Renders a text button that dismisses the mention picker by setting the shared mentionOpen state
 * to false.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MentionCloseButton(
    mentionOpen: MutableState<Boolean>,
) {
    TextButton(onClick = { mentionOpen.value = false }) { Text("取消") }
}
