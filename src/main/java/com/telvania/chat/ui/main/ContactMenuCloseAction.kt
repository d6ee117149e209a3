/*
 * No-argument action that closes a contact menu by setting its flag false.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.MutableState

internal class ContactMenuCloseAction(val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
    }
}
