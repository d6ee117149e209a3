package com.telvania.chat.ui.profile

/**
 * Same lookup as InvitationContentTypeLookup; an out-of-range index throws IndexOutOfBoundsException.
 */
internal class LedgerContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
