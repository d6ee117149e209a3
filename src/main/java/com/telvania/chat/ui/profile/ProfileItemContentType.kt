/*
 * Adapts a per-item contentType function into an index lookup over items.
 */
package com.telvania.chat.ui.profile

class ProfileItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
