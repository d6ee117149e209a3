/*
 * Draws the microphone button's content, choosing the icon and the label together from state.muted
 * so the two always match.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MicrophoneLabel(
    private val state: ActiveMeetingState,
) {

    @Composable
    fun invoke(scope: RowScope) {
        // contentDescription is null because the Text beside it already gives screen readers the
        // button's meaning.
        Icon(imageVector = if (state.muted) Icons.Default.MicOff else Icons.Default.Mic, contentDescription = null)
        Text(text = if (state.muted) "取消静音" else "静音")
    }
}
