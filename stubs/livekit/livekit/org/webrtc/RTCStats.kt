// Stand-in for LiveKit's prefixed WebRTC RTCStats (livekit.org.webrtc).
package livekit.org.webrtc

class RTCStats(val type: String, val id: String, val members: Map<String, Any>)
