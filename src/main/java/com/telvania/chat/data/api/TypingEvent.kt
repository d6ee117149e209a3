/*
 * Carries whether one user is typing in one conversation.
 */
package com.telvania.chat.data.api

data class TypingEvent(
    val conversationId: String = "",
    val userId: String = "",
    val typing: Boolean = false,
)
