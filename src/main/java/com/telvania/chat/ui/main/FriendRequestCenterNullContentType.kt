/*
 * Content-type function that returns null for every friend request.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal object FriendRequestCenterNullContentType : (FriendRequest) -> Nothing? {
    override fun invoke(item: FriendRequest): Nothing? = null
}
