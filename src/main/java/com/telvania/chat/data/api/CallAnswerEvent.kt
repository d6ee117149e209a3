/*
 * Carries an SDP answer for a call; epoch, signalId and clientTs are optional and default to null.
 */
package com.telvania.chat.data.api

data class CallAnswerEvent(
    val callId: String,
    val sdp: String,
    val epoch: Long? = null,
    val signalId: String? = null,
    val clientTs: Long? = null
)
