/*
 * Fetches "outgoing" friend requests as a Result, making the same repository call as
 * refreshFriendshipsOutgoing.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal suspend fun MainViewModel.refreshOutgoingRequests(): Result<List<FriendRequest>> =
    attempt { repository.friendRequests("outgoing") }
