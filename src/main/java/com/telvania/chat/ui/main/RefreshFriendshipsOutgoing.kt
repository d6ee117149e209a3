/*
 * Fetches friend requests for the "outgoing" direction, returned as a Result through attempt.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal suspend fun MainViewModel.refreshFriendshipsOutgoing(): Result<List<FriendRequest>> =
    attempt { repository.friendRequests("outgoing") }
