/*
 * No-argument action that calls direct with the contact's user id and openChat.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact

internal class ContactListDirectAction(
    val direct: (String, (String) -> Unit) -> Unit,
    val contact: Contact,
    val openChat: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        direct(contact.user.id, openChat)
    }
}
