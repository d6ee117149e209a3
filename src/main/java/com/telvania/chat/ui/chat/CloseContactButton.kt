/*
 * Renders a text button that dismisses the contact card by setting the shared contactOpen flag to
 * false.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CloseContactButton(contactOpen: MutableState<Boolean>) {
    TextButton(
        onClick = { setContactOpen(contactOpen, false) },
    ) { CancelContactCardLabel() }
}
