/*
 * Reloads conversations through the repository and returns the plain list, without a Result
 * wrapper.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Conversation

internal suspend fun MainViewModel.refreshConversationList(): List<Conversation> =
    repository.refreshConversations()
