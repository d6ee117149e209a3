/*
 * Renders a text button that asks ChatViewModel to send the contact card, passing a callback that
 * clears contactOpen when sendContact invokes it.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SendContactButton(viewModel: ChatViewModel, contactOpen: MutableState<Boolean>) {
    TextButton(
        onClick = {
            viewModel.sendContact { setContactOpen(contactOpen, false) }
        },
    ) { SendContactCardLabel() }
}
