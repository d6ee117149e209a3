/*
 * Presents database conversation lists as API conversation lists; each collect call wraps the
 * caller's collector in a fresh mapping collector, so collections share no state.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelConversationsFlow(
    private val source: Flow<List<ConversationEntity>>,
) : Flow<List<Conversation>> {
    override suspend fun collect(collector: FlowCollector<List<Conversation>>) {
        source.collect(ChatViewModelConversationsCollector(collector))
    }
}
