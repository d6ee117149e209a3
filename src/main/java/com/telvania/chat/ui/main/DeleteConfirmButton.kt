/*
 * Renders the confirm action for deleting one conversation; the button is disabled whenever the UI
 * state reports busy.
 */
package com.telvania.chat.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvania.chat.data.api.Conversation

//删除确认按钮
@Composable
fun DeleteConfirmButton(
    viewModel: MainViewModel,
    conversation: Conversation,
    pendingDelete: MutableState<Conversation?>,
    state: State<MainUiState>
) {
    // Clears the pending conversation first, then asks the view model to delete it by its id.
    TextButton(onClick = {
        pendingDelete.value = null
        viewModel.deleteConversation(conversation.id)
    }, enabled = !state.value.busy) {
        Text("删除")
    }
}
