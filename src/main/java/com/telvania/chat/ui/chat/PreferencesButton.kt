/*
 * Shows a Close button that sets the shared preferencesOpen state to false; the click lambda is
 * remembered once, keeping the first composition's state instance.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PreferencesButton(
    private val preferencesOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = remember { { preferencesOpen.value = false } }) {
            Text("Close")
        }
    }
}
