/*
 * Turns a per-request content-type function into an index lookup over items; for example, index 2
 * yields contentType(items[2]).
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.FriendRequest

internal class FriendRequestCenterItemContentType(
    private val contentType: (FriendRequest) -> Any?,
    private val items: List<FriendRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
