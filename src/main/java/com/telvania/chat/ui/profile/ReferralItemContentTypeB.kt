package com.telvania.chat.ui.profile

/**
 * Same lookup as ReferralItemContentType; an out-of-range index throws IndexOutOfBoundsException.
 */
internal class ReferralItemContentTypeB(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
