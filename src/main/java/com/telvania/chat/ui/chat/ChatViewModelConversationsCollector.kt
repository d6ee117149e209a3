/*
 * Lets a collector of API conversations consume database conversation lists: each list is mapped
 * element by element through toApi, keeping order, then forwarded downstream.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.ConversationEntity
import com.telvania.chat.data.local.toApi
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelConversationsCollector(
    private val downstream: FlowCollector<List<Conversation>>,
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) {
        downstream.emit(value.map { it.toApi() })
    }
}
