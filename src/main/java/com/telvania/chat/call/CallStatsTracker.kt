/*
 * Turns cumulative stats snapshots into per-interval quality metrics by comparing each one against
 * the previous snapshot, which sample stores before it returns. After creation or reset there is
 * no earlier snapshot, so bitrates and loss come back null, while RTT, jitter and frame rate still
 * pass through.
 */
package com.telvania.chat.call

class CallStatsTracker {
    private var previous: CallStatsSnapshot? = null

    fun sample(snapshot: CallStatsSnapshot): CallQualityMetrics {
        val previous = previous
        this.previous = snapshot
        // A zero or negative gap yields null, so bitrate never divides by zero.
        val elapsedMs = (snapshot.timestampMs - (previous?.timestampMs ?: snapshot.timestampMs)).takeIf { it > 0 }
        val inboundLoss = lossRate(previous?.inboundPackets, previous?.inboundPacketsLost, snapshot.inboundPackets, snapshot.inboundPacketsLost)
        val outboundLoss = lossRate(previous?.outboundPackets, previous?.outboundPacketsLost, snapshot.outboundPackets, snapshot.outboundPacketsLost)
        return CallQualityMetrics(
            snapshot.roundTripTimeSeconds?.times(1000.0),
            snapshot.jitterSeconds?.times(1000.0),
            listOfNotNull(inboundLoss, outboundLoss).maxOrNull(),
            bitrate(previous?.inboundBytes, snapshot.inboundBytes, elapsedMs),
            bitrate(previous?.outboundBytes, snapshot.outboundBytes, elapsedMs),
            snapshot.framesPerSecond,
        )
    }

    fun reset() { previous = null }

    private fun bitrate(previousBytes: Long?, currentBytes: Long, elapsedMs: Long?): Long? {
        if (previousBytes == null || elapsedMs == null || currentBytes < previousBytes) return null
        // For example, 250,000 new bytes over 1000 ms give 2,000,000 bps.
        return ((currentBytes - previousBytes) * 8_000.0 / elapsedMs).toLong()
    }

    private fun lossRate(previousReceived: Long?, previousLost: Long?, received: Long, lost: Long): Double? {
        // A counter that goes backwards gives null rather than a negative rate.
        if (previousReceived == null || previousLost == null || received < previousReceived || lost < previousLost) return null
        val expected = (received - previousReceived) + (lost - previousLost)
        if (expected <= 0) return null
        // For example, 90 newly received and 10 newly lost packets give 10 / 100 = 0.1.
        return (lost - previousLost).toDouble() / expected.toDouble()
    }
}
