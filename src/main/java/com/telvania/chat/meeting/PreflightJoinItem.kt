/*
 * Renders the meeting-password field and the join button for the preflight list. The field is
 * controlled: it shows the password passed in and hands each edit to onPassword, so the caller
 * must pass the new value back for typing to appear.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

internal class PreflightJoinItem(
    private val password: String,
    private val onPassword: (String) -> Unit,
    private val onJoin: () -> Unit,
    private val joinEnabled: Boolean,
    private val state: MeetingPreflightState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = password,
            onValueChange = onPassword,
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text("会议密码")
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // Enabled only when all three hold: joinEnabled, microphone permission granted, and state
        // not busy. For example, a granted microphone while busy still leaves it disabled.
        Button(
            onClick = onJoin,
            modifier = Modifier.fillMaxWidth(),
            enabled = joinEnabled &&
                state.microphone.granted &&
                !state.busy,
        ) {
            Text("获取参会 Token")
        }
        // When joinEnabled is false, a note says the meeting instance is still being read, which
        // explains the disabled button.
        if (!joinEnabled) {
            Text("正在读取会议实例…")
        }
    }
}
