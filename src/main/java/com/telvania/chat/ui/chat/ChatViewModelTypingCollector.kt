package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.TypingEvent

import kotlinx.coroutines.flow.FlowCollector

/** Typing indicator: forwards typing events that belong to this conversation. */
internal class ChatViewModelTypingCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<TypingEvent> {
    override suspend fun emit(value: TypingEvent) {
        // conversationId is read at each event, so the check always uses the current value.
        if (value.conversationId == viewModel.conversationId) viewModel.onTypingEvent(value)
    }
}
