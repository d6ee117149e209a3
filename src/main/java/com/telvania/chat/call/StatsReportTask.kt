/*
 * Hands a WebRTC stats report to the call manager only while the peer connection and call id
 * captured for this task are still current.
 */
package com.telvania.chat.call

import kotlinx.coroutines.CoroutineScope
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

internal class StatsReportTask(
    private val manager: CallManager,
    private val statsPeer: PeerConnection,
    private val callId: String,
    private val report: RTCStatsReport
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ignore reports from a peer or call that has since been replaced
        if (manager.peer === statsPeer &&
            (manager._state.value.call?.id == callId)
        ) {
            manager.processStats(callId, report)
        }
    }
}
