/*
 * Renders a Cancel text button as an object that can be invoked as a composable lambda; a tap runs
 * onDismiss.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class RedPacketCancelButton(
    private val onDismiss: () -> Unit,
    private val creating: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While creating is true the button is disabled, so onDismiss cannot fire.
        TextButton(
            onClick = onDismiss,
            enabled = !creating,
            content = { Text("Cancel") }
        )
    }
}
