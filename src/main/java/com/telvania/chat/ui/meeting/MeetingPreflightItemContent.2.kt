package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.telvania.chat.meeting.MeetingPreflightState

private class MeetingPreflightItemContent(
    private val passwordState: MutableState<String>,
    private val viewModel: MeetingRoomViewModel,
    private val cameraWantedState: MutableState<Boolean>,
    private val joinEnabled: Boolean,
    private val screenState: State<MeetingPreflightState>
) {
    @Composable
    fun LazyItemScope.Content() {
        val password by passwordState
        OutlinedTextField(
            label = { Text("会议密码") },
            value = password,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        
        // Keyed on the holders rather than their values, so the lambda survives recomposition and
        // reads the password and camera choice at click time.
        val onJoin = remember(viewModel, passwordState, cameraWantedState) {
            {
                // A blank or whitespace-only entry is sent as null, meaning no password.
                val pwd = passwordState.value.takeIf { it.isNotBlank() }
                viewModel.join(pwd, cameraWantedState.value)
            }
        }
        // The camera is not required to join; only a loaded instance, microphone permission and an
        // idle preflight are.
        Button(
            onClick = onJoin,
            modifier = Modifier.fillMaxWidth(),
            enabled = joinEnabled && screenState.value.microphone.granted && !screenState.value.busy,
            content = { Text("加入会议") }
        )
        
        // joinEnabled is false until the meeting instance has been read, so this note explains the
        // disabled button.
        if (!joinEnabled) {
            Text(text = "正在读取会议实例…")
        }
    }
}
