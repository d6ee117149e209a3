package com.telvania.chat.ui.settings

internal class RecordingContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
