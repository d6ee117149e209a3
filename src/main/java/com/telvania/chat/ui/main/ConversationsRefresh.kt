/*
 * Runs a fresh conversations fetch inside the view model's attempt helper, so the caller receives
 * a Result rather than the bare list.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Conversation

import kotlin.Result

import kotlinx.coroutines.CoroutineScope

private class ConversationsRefresh(private val viewModel: MainViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<Conversation>> = viewModel.attempt { ConversationsFetcher(viewModel).invoke() }
}
