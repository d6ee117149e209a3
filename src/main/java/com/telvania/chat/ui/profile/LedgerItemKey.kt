package com.telvania.chat.ui.profile

/**
 * Same index-to-key lookup as InvitationItemKey; the index must be within items.
 */
internal class LedgerItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
