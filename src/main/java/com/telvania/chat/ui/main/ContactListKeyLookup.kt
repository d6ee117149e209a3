/*
 * Turns a position in items into the key computed for that contact.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

class ContactListKeyLookup(
    val key: (Any?) -> Any,
    val items: List<Contact>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
