/*
 * Forwards every Unit emission from a collected flow to viewModel.clearTypingUsers().
 */
package com.telvania.chat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelClearTypingCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.clearTypingUsers()
    }
}
