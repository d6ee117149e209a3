package com.telvania.chat.ui.moments

class IndexedItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
