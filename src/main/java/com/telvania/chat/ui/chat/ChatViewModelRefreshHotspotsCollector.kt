/*
 * Refreshes the view model's hotspots whenever an emitted conversation id equals its own
 * conversationId, and ignores any other id.
 */
package com.telvania.chat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelRefreshHotspotsCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == viewModel.conversationId) viewModel.refreshHotspots()
    }
}
