// Stand-in for LiveKit's prefixed WebRTC RTCStatsCollectorCallback (livekit.org.webrtc).
package livekit.org.webrtc

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
