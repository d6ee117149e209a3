package com.telvania.chat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Re-fetch pins only when the emitted conversation id is this conversation. */
internal class ChatViewModelRefreshPinsCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted value is a conversation id; other ids cause no fetch.
        if (value == viewModel.conversationId) viewModel.refreshPins()
    }

}
