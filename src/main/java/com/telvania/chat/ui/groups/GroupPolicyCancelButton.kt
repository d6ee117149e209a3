/*
 * Renders a Cancel button that ends editing by setting the shared editing state to false, and is
 * disabled while busy is true.
 */
package com.telvania.chat.ui.groups

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GroupPolicyCancelButton(
    private val busy: Boolean,
    private val editing: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered without keys, so the same click lambda is reused across recompositions.
        val onClick = remember { { editing.value = false } }
        TextButton(
            onClick = onClick,
            enabled = !busy,
            content = { Text("Cancel") },
        )
    }
}
