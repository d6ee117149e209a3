/*
 * Pairs one conversation message with a sample version, defaulting to 1, and an observed latest
 * sequence.
 */
package com.telvania.chat.data.api

data class MegaMessageSampleEvent(
    val conversationId: String = "",
    val message: Message = Message(),
    val sampleVersion: Long = 1L,
    val observedLatestSeq: Long = 0L,
)
