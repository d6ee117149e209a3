/*
 * Bridges WebRTC's callback-based answer creation to a suspending coroutine: success resumes the
 * continuation with the description, and failure resumes it with an IOException that carries a
 * fixed user-facing message.
 */
package com.telvania.chat.call

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SessionDescription

internal class AnswerSdpObserver(
  private val continuation: CancellableContinuation<SessionDescription>,
) : CallManager.EmptySdpObserver {
  override fun onCreateSuccess(description: SessionDescription) {
    // The isActive check avoids resuming a continuation that is already cancelled or resumed.
    if (continuation.isActive) continuation.resume(description)
  }

  override fun onCreateFailure(message: String) {
    if (continuation.isActive) {
      continuation.resumeWithException(IOException("无法创建通话应答"))
    }
  }
}
