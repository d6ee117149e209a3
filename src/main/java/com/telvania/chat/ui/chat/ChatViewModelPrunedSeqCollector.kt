/*
 * Turns nullable conversation entities into their localPrunedSeq for a Long collector, sending 0
 * when the entity is null.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelPrunedSeqCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        downstream.emit(value?.localPrunedSeq ?: 0L)
    }
}
