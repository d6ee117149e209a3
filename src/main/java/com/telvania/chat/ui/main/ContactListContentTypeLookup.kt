/*
 * Turns a position in items into the content type of the contact there.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

class ContactListContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Contact>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
