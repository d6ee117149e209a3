/*
 * Typing flag for one conversation, with the action field defaulting to "typing".
 */
package com.telvania.chat.data.api

data class TypingSignal(
    val action: String = "typing",
    val conversationId: String,
    val typing: Boolean,
)
