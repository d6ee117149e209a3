/*
 * Holds the scope for clearing a conversation, which is FOR_ME unless given.
 */
package com.telvania.chat.data.api

data class ClearConversationRequest(
    val scope: String = "FOR_ME",
)
