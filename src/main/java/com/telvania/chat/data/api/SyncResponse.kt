/*
 * Holds one page of synced messages, a more-pages flag and sequence numbers, each field defaulted
 * so any may be omitted.
 */
package com.telvania.chat.data.api

data class SyncResponse(
    val items: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val conversationLastSeq: Long = 0L,
    val deliveryMode: String? = null,
    val syncedSeq: Long? = null,
    val observedLatestSeq: Long? = null,
    val sampleVersion: Long? = null
)
