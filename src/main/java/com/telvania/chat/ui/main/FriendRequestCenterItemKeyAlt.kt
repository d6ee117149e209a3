/*
 * Index-to-key lookup: invoke(i) returns key(items[i]) and throws when i is outside items.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal class FriendRequestCenterItemKeyAlt(
    private val key: (FriendRequest) -> Any,
    private val items: List<FriendRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
