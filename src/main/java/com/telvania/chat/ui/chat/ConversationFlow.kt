/*
 * Adapts a flow of nullable conversation entities into a flow of API conversations by mapping each
 * emission.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.local.ConversationEntity

import kotlinx.coroutines.flow.Flow

private fun Flow<ConversationEntity?>.toConversation(): Flow<Conversation?> =
    kotlinx.coroutines.flow.flow { collect(ConversationFlowCollector(this)) }
