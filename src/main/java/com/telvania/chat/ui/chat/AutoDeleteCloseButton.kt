/*
 * Renders a text button that closes the auto-delete dialog by setting the shared autoDeleteOpen
 * state to false.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AutoDeleteCloseButton(
    autoDeleteOpen: MutableState<Boolean>,
) {
    TextButton(onClick = { autoDeleteOpen.value = false }) { Text("关闭") }
}
