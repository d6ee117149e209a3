/*
 * No-argument action that closes the contact menu first, then calls direct with the contact's user
 * id and openChat.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Contact

internal class ContactMenuDirectAction(
    val direct: (String, (String) -> Unit) -> Unit,
    val contact: Contact,
    val openChat: (String) -> Unit,
    val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
        direct(contact.user.id, openChat)
    }
}
