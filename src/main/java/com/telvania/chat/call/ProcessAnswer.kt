/*
 * Applies a remote SDP answer, but only on the caller side of the current call and only if
 * signalGuard accepts its epoch and signal id. It sets the remote description, drains queued ICE
 * and arms the signaling timeout. Any failure records an error and ends the call or waits for
 * media.
 */
package com.telvania.chat.call

import android.util.Log

import org.webrtc.SessionDescription

internal suspend fun CallManager.processAnswer(
  callId: String,
  callEpoch: Long?,
  clientSignalId: String?,
  sdp: String,
) {
  Log.i("YSMCall", "answer callId=$callId epoch=$callEpoch")
  val current = _state.value.call
  if (current?.id != callId || !isCaller) return
  if (!signalGuard.acceptAnswer(callEpoch, clientSignalId)) return
  val pc = peer ?: return
  runCatching {
      val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
      setRemoteDescription(pc, answer)
      // Queued candidates are added only after the remote description is set, because WebRTC
      // rejects ICE before it.
      drainIce(pc)
      armSignalingTimeout(callId)
    }
    .onFailure {
      Log.e("YSMCall", "answer failed callId=$callId", it)
      _state.value =
        _state.value.copy(
          error = "通话应答无效",
        )
      // For example, a bad answer before the first connection ends the call with ANSWER_FAILED and
      // signals the peer, while after a connection it only arms the media timeout.
      if (hasConnected) armMediaTimeout(callId) else endLocally("ANSWER_FAILED", signal = true)
    }
}
