/*
 * Turns WebRTC's callback-based stats request into a suspending call by resuming the continuation
 * with the delivered report.
 */
package com.telvania.chat.meeting

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class MeetingManagerPublisherStatsCallback(
    private val continuation: CancellableContinuation<RTCStatsReport>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Skips delivery after cancellation or an earlier resume, since a second resume would
        // throw.
        if (continuation.isActive) continuation.resume(report)
    }
}
