/*
 * Maps a list index to its item's content type by applying contentType.
 */
package com.telvania.chat.ui.main

internal class NoticeContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
