package com.telvania.chat.ui.chat

import com.telvania.chat.data.repository.SlowModeEvent

import kotlinx.coroutines.flow.FlowCollector

/** Slow mode was set/changed in this conversation — apply the new wait. */
private class ChatViewModelSlowModeCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<SlowModeEvent> {
    override suspend fun emit(value: SlowModeEvent) {
        // nextMessageAt is passed unchanged; events for other conversations leave slow mode as is.
        if (value.conversationId == viewModel.conversationId) viewModel.updateSlowModeUntil(value.nextMessageAt)
    }
}
