/*
 * Cancel button for the forward bar; a tap only calls viewModel.cancelForward.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ForwardBarCancelButton(private val viewModel: ChatViewModel) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { viewModel.cancelForward() }) { Text("取消") }
    }
}
