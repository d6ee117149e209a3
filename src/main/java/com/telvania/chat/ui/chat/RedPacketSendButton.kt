/*
 * Renders a send text button whose tap reads the type, amount, count, password and display amount
 * from shared MutableState holders and passes them to onSend in that order. The button stays
 * disabled while creating, or until the required fields are filled.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RedPacketSendButton(
    private val onSend: (String, String, String, String, String) -> Unit,
    private val typeDelegate: MutableState<String>,
    private val amountDelegate: MutableState<String>,
    private val conversationType: String,
    private val countDelegate: MutableState<String>,
    private val displayAmountDelegate: MutableState<String>,
    private val creating: Boolean,
    private val passwordDelegate: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * The lambda is remembered per callback and holder set, and it reads each value only when
     * tapped, so it sends the latest edits.
     */
    @Composable
    override fun invoke() {
        // A direct conversation always sends a single packet.
        val sendAction = remember(onSend, typeDelegate, amountDelegate, conversationType, countDelegate, displayAmountDelegate, passwordDelegate) {
            { onSend(typeDelegate.value, amountDelegate.value, if (conversationType == "DIRECT") "1" else countDelegate.value, passwordDelegate.value, displayAmountDelegate.value) }
        }
        // For example, a DIRECT conversation with amount "5" and any password is enabled even if
        // the count is blank, while other types also need a count.
        TextButton(
            onClick = sendAction,
            enabled = !creating && amountDelegate.value.isNotBlank() && passwordDelegate.value.isNotEmpty() && (conversationType == "DIRECT" || countDelegate.value.isNotBlank()),
            content = rememberRedPacketComposerSendContent(creating)
        )
    }
}
