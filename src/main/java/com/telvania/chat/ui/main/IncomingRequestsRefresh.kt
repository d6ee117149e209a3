/*
 * Runs a fresh incoming friend requests fetch inside the view model's attempt helper and returns
 * its outcome as a Result.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

import kotlin.Result

import kotlinx.coroutines.CoroutineScope

private class IncomingRequestsRefresh(private val viewModel: MainViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<FriendRequest>> = viewModel.attempt { IncomingRequestsFetcher(viewModel).invoke() }
}
