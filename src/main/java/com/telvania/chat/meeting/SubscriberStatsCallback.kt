/*
 * Hands a WebRTC stats report to a waiting coroutine, resuming it once when the report arrives.
 */
package com.telvania.chat.meeting

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class SubscriberStatsCallback(
    private val continuation: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Skips resuming a cancelled or already-resumed continuation.
        if (continuation.isActive) {
            continuation.resume(report)
        }
    }
}
