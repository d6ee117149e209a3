package com.telvania.chat.ui.chat

/**
 * Index adapter for content types. An out-of-range p1 throws from items[p1].
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
