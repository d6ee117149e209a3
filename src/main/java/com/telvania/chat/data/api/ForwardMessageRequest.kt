/*
 * Carries the ids of every conversation a message should be forwarded to.
 */
package com.telvania.chat.data.api

data class ForwardMessageRequest(
    val targetConversationIds: List<String>,
)
