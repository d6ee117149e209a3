/*
 * Bridges WebRTC's callback-based offer creation to a suspending coroutine: success resumes with
 * the description, and failure resumes with an IOException that carries a fixed user-facing
 * message.
 */
package com.telvania.chat.call

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SessionDescription

internal class OfferSdpObserver(
  private val continuation: CancellableContinuation<SessionDescription>,
) : CallManager.EmptySdpObserver {
  override fun onCreateSuccess(description: SessionDescription) {
    // The isActive check avoids resuming a continuation that is cancelled or already resumed.
    if (continuation.isActive) continuation.resume(description)
  }

  override fun onCreateFailure(message: String) {
    if (continuation.isActive) {
      continuation.resumeWithException(IOException("无法创建通话邀请"))
    }
  }

  /**
   * Set failures are swallowed here; only creation outcomes reach the continuation.
   */
  override fun onSetFailure(message: String) = Unit
}
