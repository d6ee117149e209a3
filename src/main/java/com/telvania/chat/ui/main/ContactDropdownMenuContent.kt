/*
 * Builds a contact's dropdown menu as a composable function object with two entries, whose click
 * handlers are made from the constructor's callbacks, the contact and the shared menuOpen state.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.Contact

internal class ContactDropdownMenuContent(
    val menuOpen: MutableState<Boolean>,
    val direct: (String, (String) -> Unit) -> Unit,
    val contact: Contact,
    val openChat: (String) -> Unit,
    val delete: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(dropdownMenu: ColumnScope) {
        // Remembered on exactly the inputs it is built from, so recomposition reuses the handler.
        val onDirect = remember(menuOpen, direct, contact, openChat) {
            ContactMenuDirectAction(direct, contact, openChat, menuOpen)
        }
        DropdownMenuItem(
            text = { Text("发消息") },
            onClick = onDirect,
        )
        // Keyed without openChat, which this handler never receives.
        val onDelete = remember(menuOpen, delete, contact) {
            ContactMenuDeleteAction(delete, contact, menuOpen)
        }
        DropdownMenuItem(
            text = { Text("删除联系人") },
            onClick = onDelete,
        )
    }
}
