/*
 * Asks the view model's repository to refresh conversations and returns the resulting list.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Conversation

internal class ConversationsFetcher(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<Conversation> = viewModel.repository.refreshConversations()
}
