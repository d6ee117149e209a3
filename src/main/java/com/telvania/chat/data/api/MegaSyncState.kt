/*
 * Tracks a conversation's synced and observed latest sequence numbers, plus a sample version
 * defaulting to 1.
 */
package com.telvania.chat.data.api

data class MegaSyncState(
    val conversationId: String = "",
    val syncedSeq: Long = 0L,
    val observedLatestSeq: Long = 0L,
    val sampleVersion: Long = 1L,
)
