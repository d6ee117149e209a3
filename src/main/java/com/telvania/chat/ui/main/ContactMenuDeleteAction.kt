/*
 * No-argument action that closes the contact menu first, then calls delete with the contact's user
 * id.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Contact

internal class ContactMenuDeleteAction(
    val delete: (String) -> Unit,
    val contact: Contact,
    val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
        delete(contact.user.id)
    }
}
