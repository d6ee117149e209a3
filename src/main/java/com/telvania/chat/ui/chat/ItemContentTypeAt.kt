package com.telvania.chat.ui.chat

/**
 * Index adapter for content types. An out-of-range index throws from items[index].
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
