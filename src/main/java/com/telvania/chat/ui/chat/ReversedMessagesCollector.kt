/*
 * Emits each message list reversed to the downstream collector, and reversed() leaves the source
 * list unchanged.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.MessageEntity

import kotlinx.coroutines.flow.FlowCollector

class ReversedMessagesCollector(
    private val downstream: FlowCollector<List<MessageEntity>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(value.reversed())
    }
}
