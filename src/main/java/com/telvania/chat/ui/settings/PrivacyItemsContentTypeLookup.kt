package com.telvania.chat.ui.settings

// Maps a list index to the content type of the item at that index.
class PrivacyItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the items throws from the list lookup.
        return contentType(this.items[index])
    }
}
