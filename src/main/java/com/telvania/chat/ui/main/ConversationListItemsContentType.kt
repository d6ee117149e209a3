/*
 * Wraps a content-type function and a list so that an index yields that element's content type.
 */
package com.telvania.chat.ui.main

private class ConversationListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
