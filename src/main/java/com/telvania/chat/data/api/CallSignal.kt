/*
 * Holds one call signaling message tagged by action; every payload field defaults to null, so a
 * sender fills only what that action uses.
 */
package com.telvania.chat.data.api

data class CallSignal(
    val action: String,
    val callId: String,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val epoch: Long? = null,
    val signalId: String? = null,
    val clientTs: Long? = null,
)
