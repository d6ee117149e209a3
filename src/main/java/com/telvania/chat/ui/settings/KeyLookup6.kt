package com.telvania.chat.ui.settings

internal class KeyLookup6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
