/*
 * Turns a per-request key function into an index-based key lookup over the given request list.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal class FriendRequestCenterItemKey(
    private val key: (FriendRequest) -> Any,
    private val items: List<FriendRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
