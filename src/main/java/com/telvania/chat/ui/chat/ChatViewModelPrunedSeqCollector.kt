package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelPrunedSeqCollector(
    private val unsafeFlow: FlowCollector<Long>,
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        // A missing conversation still emits 0, so collectors always get a value.
        unsafeFlow.emit(value?.localPrunedSeq ?: 0L)
    }
}
