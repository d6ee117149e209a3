/*
 * No-argument action that opens a contact menu by setting its flag true.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.MutableState

internal class ContactMenuOpenAction(val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, true)
    }
}
