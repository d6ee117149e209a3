/*
 * Shows the auto-delete choices as full-width buttons under a small caption naming the current
 * setting. Tapping a choice passes its type and seconds to ChatViewModel.updateAutoDelete and then
 * sets the shared autoDeleteOpen state to false, so the dialog closes without waiting for the
 * update to finish.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AutoDeleteOptionsContent(
    current: String,
    options: List<Triple<String, String, Long>>,
    viewModel: ChatViewModel,
    autoDeleteOpen: MutableState<Boolean>,
    busy: State<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "设置应用于之后发送的新消息。当前：$current",
            modifier = Modifier.padding(bottom = 10.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Each Triple is destructured into the label shown, then the type and seconds sent. Every
        // button is disabled while busy is true, and a change in busy recomposes and re-enables
        // them.
        options.forEach { (label, type, seconds) ->
            TextButton(
                onClick = {
                    viewModel.updateAutoDelete(type, seconds)
                    autoDeleteOpen.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(label) }
        }
    }
}
