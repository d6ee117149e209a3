/*
 * Keys each index by calling key with that index and its item.
 */
package com.telvania.chat.ui.moments

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
