package com.telvania.chat.ui.chat

/**
 * Adapts an item key function to indices. index must be within the bounds of items.
 */
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
