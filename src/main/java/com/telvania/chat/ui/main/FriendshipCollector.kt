/*
 * On each emitted signal, friendships are refreshed first and then the conversation list, in that
 * order.
 */
package com.telvania.chat.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class FriendshipCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshFriendships()
        viewModel.refreshConversationList()
    }
}
