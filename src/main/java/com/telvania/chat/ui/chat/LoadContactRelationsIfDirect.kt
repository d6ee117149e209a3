/*
 * Asks the view model to load contact relations only for DIRECT conversations; a null conversation
 * does nothing.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.State
import com.telvania.chat.data.api.Conversation

internal fun loadContactRelationsIfDirect(viewModel: ChatViewModel, conversationState: State<Conversation?>) {
    if (conversationState.value?.type == "DIRECT") {
        viewModel.loadContactRelations()
    }
}
