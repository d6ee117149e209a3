package com.telvania.chat.data.repository

/** Slow mode hit in a conversation; the next message is allowed at [nextMessageAt]. */
data class SlowModeEvent(
    val conversationId: String,
    val nextMessageAt: String,
)
