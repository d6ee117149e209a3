/*
 * Key function that ignores its friend request and always returns null.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

private object FriendRequestCenterNullKey : (FriendRequest) -> Nothing? {
    override fun invoke(item: FriendRequest): Nothing? = null
}
