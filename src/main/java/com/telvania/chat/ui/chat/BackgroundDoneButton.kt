/*
 * Renders a text button that closes the background panel by setting the shared open flag to false.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BackgroundDoneButton(backgroundOpen: MutableState<Boolean>) {
    TextButton(
        onClick = { setBackgroundOpen(backgroundOpen, false) },
    ) { BackgroundDoneLabel() }
}
