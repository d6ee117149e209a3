package com.telvania.chat.ui.settings

internal class RecordingKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
