/*
 * Carries one ICE candidate string for a call, with optional sdpMid, sdpMLineIndex, epoch,
 * signalId and clientTs that default to null.
 */
package com.telvania.chat.data.api

data class CallIceEvent(
    val callId: String,
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val epoch: Long? = null,
    val signalId: String? = null,
    val clientTs: Long? = null
)
