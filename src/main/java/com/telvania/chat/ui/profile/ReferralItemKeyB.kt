package com.telvania.chat.ui.profile

/**
 * Same index-to-key lookup as ReferralItemKey; the index must be within items.
 */
internal class ReferralItemKeyB(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
