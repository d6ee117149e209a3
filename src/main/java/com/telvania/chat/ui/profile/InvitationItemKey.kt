/*
 * Maps a list index to its item's key; bad indexes throw.
 */
package com.telvania.chat.ui.profile

internal class InvitationItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
