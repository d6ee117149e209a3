// Stand-in for LiveKit's prefixed WebRTC RTCStatsReport (livekit.org.webrtc).
package livekit.org.webrtc

class RTCStatsReport(val statsMap: Map<String, RTCStats>)
