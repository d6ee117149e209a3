/*
 * A user's read position in a conversation, given as a sequence number.
 */
package com.telvania.chat.data.api

data class ReadEvent(
    val conversationId: String,
    val userId: String,
    val lastReadSeq: Long,
)
