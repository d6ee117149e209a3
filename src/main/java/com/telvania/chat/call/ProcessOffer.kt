/*
 * Handles a remote SDP offer on the callee side of the current call. Once signalGuard accepts it,
 * the offer is stored as pendingOffer while the call is still INCOMING or has no peer; otherwise
 * it is applied at once through applyOffer.
 */
package com.telvania.chat.call

import android.util.Log

internal suspend fun CallManager.processOffer(
  callId: String,
  callEpoch: Long?,
  clientSignalId: String?,
  sdp: String,
  signalTimestamp: Long?,
) {
  Log.i("YSMCall", "offer callId=$callId epoch=$callEpoch")
  val current = _state.value.call ?: return
  if (current.id != callId) return
  if (isCaller) return

  // The epoch is read before acceptOffer so the check below compares against the value from before
  // this offer.
  val previousEpoch = signalGuard.epoch
  if (!signalGuard.acceptOffer(callEpoch, clientSignalId)) return

  // For example, previous epoch 3 and offer epoch 4 clears queued ICE from the older negotiation;
  // a null or equal epoch keeps it.
  if (callEpoch != null && callEpoch > previousEpoch) {
    pendingIce.clear()
  }

  val pending = CallManager.PendingOffer(sdp, callEpoch, clientSignalId, signalTimestamp)
  // Keep the offer until the call is accepted and a peer connection exists.
  if (_state.value.phase == CallPhase.INCOMING || peer == null) {
    pendingOffer = pending
    return
  }

  if (!isCaller) {
    applyOffer(current.id, pending)
  }
}
