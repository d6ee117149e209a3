/*
 * Send button for the forward bar: a tap calls viewModel.confirmForward, and ForwardButtonLabel
 * draws its label from the same target set.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 有选中的转发目标时才可点。 */
internal class ForwardBarSendButton(private val viewModel: ChatViewModel, private val forwardTargets: State<Set<String>>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = viewModel::confirmForward,
            enabled = forwardTargets.value.isNotEmpty(),
        ) {
            ForwardButtonLabel(forwardTargets)
        }
    }
}
