/*
 * Overflow-menu button for the chat top bar that opens chat preferences by setting caller-owned
 * state.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TopBarPreferencesAction(
    chatScreenPreferencesOpen: MutableState<Boolean>,
) {
    // This only ever sets the state to true; whatever reads the state must reset it to close.
    IconButton(onClick = { chatScreenPreferencesOpen.value = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "聊天偏好设置")
    }
}
