/*
 * Receives WebRTC peer-connection events for one call and forwards them into CallManager. Local
 * ICE candidates go out as "ice" signals, and remote video tracks are handed to receiveRemoteVideo
 * or detached from the remote renderer when their stream is removed. ICE and peer state changes
 * run on the manager's scope and are dropped unless the manager's current call still has this
 * callId. They then mark the call connected and cancel timeouts, arm the media timeout on
 * disconnect, or start recovery on failure. The remaining callbacks do nothing.
 */
package com.telvania.chat.call

import android.util.Log

import kotlinx.coroutines.launch

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal class CallPeerObserver(
  private val callId: String,
  private val callManager: CallManager,
) : PeerConnection.Observer {
  override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
  override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
  override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
    Log.i("YSMCall", "gatheringState callId=$callId state=$newState")
  }

  /**
   * Only the first video track of the removed stream is detached, and remoteTrack is cleared only
   * when it is that same track.
   */
  override fun onRemoveStream(stream: org.webrtc.MediaStream) {
    val video = stream.videoTracks.firstOrNull()
    if (video != null) {
      callManager.remoteRenderer?.let(video::removeSink)
      if (callManager.remoteTrack == video) callManager.remoteTrack = null
    }
  }
  override fun onDataChannel(dataChannel: org.webrtc.DataChannel) = Unit
  override fun onRenegotiationNeeded() = Unit
  /**
   * The cast skips non-video tracks such as audio; onAddStream also forwards remote video to
   * receiveRemoteVideo.
   */
  override fun onAddTrack(
    receiver: org.webrtc.RtpReceiver,
    mediaStreams: Array<out org.webrtc.MediaStream>,
  ) {
    (receiver.track() as? org.webrtc.VideoTrack)?.let(callManager::receiveRemoteVideo)
  }
  override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) =
    Unit
  override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>) = Unit

  override fun onIceCandidate(candidate: IceCandidate) {
    Log.d("YSMCall", "localIce callId=$callId")
    // A failed send is logged and does not propagate out of the WebRTC callback thread.
    runCatching {
        callManager.send(
          callManager.mediaSignal(
            "ice",
            callId = callId,
            candidate = candidate.sdp,
            sdpMid = candidate.sdpMid,
            sdpMLineIndex = candidate.sdpMLineIndex,
          ),
        )
      }
      .onFailure { Log.e("YSMCall", "localIce send failed callId=$callId", it) }
  }

  override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
    Log.i("YSMCall", "iceState callId=$callId state=$newState")
    // The callId check inside the coroutine drops late events from a peer whose call is no longer
    // the current one.
    callManager.scope.launch {
      val call = callManager._state.value.call
      if (call?.id != callId) return@launch
      when (newState) {
        // Both states count as connected: hasConnected is set, which processAnswer later uses to
        // choose a media timeout over ending the call.
        PeerConnection.IceConnectionState.CONNECTED,
        PeerConnection.IceConnectionState.COMPLETED -> {
          callManager.hasConnected = true
          callManager.signalingTimeoutJob?.cancel()
          callManager.mediaTimeoutJob?.cancel()
          callManager._state.value =
            CallStateMachine.peerConnected(callManager._state.value).copy(
              error = null,
            )
          // Unlike onConnectionChange, this path also starts CallService and stats collection for
          // the current peer.
          callManager._state.value.call?.let { CallService.start(callManager.context, it) }
          callManager.peer?.let { callManager.startStats(callId, it) }
        }
        // A disconnect can still recover, so only the media timeout is armed here, while FAILED
        // goes straight to recoverConnection with a reason code.
        PeerConnection.IceConnectionState.DISCONNECTED -> callManager.armMediaTimeout(callId)
        PeerConnection.IceConnectionState.FAILED ->
          callManager.recoverConnection(callId, "ICE_FAILED")
        else -> Unit
      }
    }
  }

  override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
    Log.i("YSMCall", "peerState callId=$callId state=$newState")
    callManager.scope.launch {
      val call = callManager._state.value.call
      if (call?.id != callId) return@launch
      when (newState) {
        // Mirrors the ICE CONNECTED handling but does not start CallService or stats.
        PeerConnection.PeerConnectionState.CONNECTED -> {
          callManager.hasConnected = true
          callManager.signalingTimeoutJob?.cancel()
          callManager.mediaTimeoutJob?.cancel()
          callManager._state.value =
            CallStateMachine.peerConnected(callManager._state.value).copy(
              error = null,
            )
        }
        PeerConnection.PeerConnectionState.DISCONNECTED -> callManager.armMediaTimeout(callId)
        PeerConnection.PeerConnectionState.FAILED ->
          callManager.recoverConnection(callId, "PEER_FAILED")
        else -> Unit
      }
    }
  }

  /**
   * Only the first video track of the added stream is passed on.
   */
  override fun onAddStream(stream: org.webrtc.MediaStream) {
    stream.videoTracks.firstOrNull()?.let(callManager::receiveRemoteVideo)
  }
}
