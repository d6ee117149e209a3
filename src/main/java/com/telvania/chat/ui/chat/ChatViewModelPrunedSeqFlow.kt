/*
 * Presents a nullable conversation flow as pruned sequence numbers, wrapping each caller's
 * collector in a fresh mapping collector, with null read as 0.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelPrunedSeqFlow(
    private val source: Flow<ConversationEntity?>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(ChatViewModelPrunedSeqCollector(collector))
    }
}
