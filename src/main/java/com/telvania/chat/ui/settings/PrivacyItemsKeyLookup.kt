package com.telvania.chat.ui.settings

// Maps a list index to the key of the item at that index.
class PrivacyItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the items throws from the list lookup.
        return key(this.items[index])
    }
}
