/*
 * Holds one snapshot of call quality figures; each field defaults to null, meaning that no value
 * was given.
 */
package com.telvania.chat.call

data class CallQualityMetrics(
    val rttMs: Double? = null,
    val jitterMs: Double? = null,
    val packetLoss: Double? = null,
    val inboundBitrateBps: Long? = null,
    val outboundBitrateBps: Long? = null,
    val fps: Double? = null
)
