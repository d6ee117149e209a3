/*
 * Fetches friend requests from the repository, asking it only for the "incoming" kind.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal class IncomingRequestsFetcher(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<FriendRequest> = viewModel.repository.friendRequests("incoming")
}
