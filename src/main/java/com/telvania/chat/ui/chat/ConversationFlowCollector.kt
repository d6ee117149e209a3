/*
 * Maps each emitted conversation entity to its API form with toApi() and passes it downstream, and
 * a null entity is forwarded as null.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.ConversationEntity
import com.telvania.chat.data.local.toApi

import kotlinx.coroutines.flow.FlowCollector

class ConversationFlowCollector(
    private val downstream: FlowCollector<Conversation?>,
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        downstream.emit(value?.toApi())
    }
}
