/*
 * A single sample of call traffic counters. Time-based values stay null when they were not
 * sampled.
 */
package com.telvania.chat.call

data class CallStatsSnapshot(
    val timestampMs: Long,
    val inboundBytes: Long = 0,
    val outboundBytes: Long = 0,
    val inboundPackets: Long = 0,
    val outboundPackets: Long = 0,
    val inboundPacketsLost: Long = 0,
    val outboundPacketsLost: Long = 0,
    val roundTripTimeSeconds: Double? = null,
    val jitterSeconds: Double? = null,
    val framesPerSecond: Double? = null,
)
