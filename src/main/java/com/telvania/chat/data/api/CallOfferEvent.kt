/*
 * Holds a call offer's id and SDP, plus optional epoch, signal id and client timestamp.
 */
package com.telvania.chat.data.api

data class CallOfferEvent(
    val callId: String,
    val sdp: String,
    val epoch: Long? = null,
    val signalId: String? = null,
    val clientTs: Long? = null,
)
