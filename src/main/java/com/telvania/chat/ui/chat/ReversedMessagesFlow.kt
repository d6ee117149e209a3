/*
 * Wraps a message-list flow so that every list reaches the collector in reversed order, through
 * ReversedMessagesCollector.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.MessageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReversedMessagesFlow(
    private val flow: Flow<List<MessageEntity>>,
) : Flow<List<MessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
        flow.collect(ReversedMessagesCollector(collector))
    }
}
