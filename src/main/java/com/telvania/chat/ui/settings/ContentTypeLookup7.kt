package com.telvania.chat.ui.settings

internal class ContentTypeLookup7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
