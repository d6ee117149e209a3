/*
 * Turns WebRTC's callbacks for setting a session description into the result of a suspended
 * coroutine. Success resumes it with Unit, and failure resumes it with an IOException carrying a
 * fixed message. The create callbacks do nothing because this observer only serves set calls.
 */
package com.telvania.chat.call

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription

class SetDescriptionObserver internal constructor(
    private val continuation: CancellableContinuation<Unit>
) : CallManager.EmptySdpObserver {
    override fun onSetSuccess() {
        // The isActive check keeps the continuation from being resumed once it is no longer
        // active, for example after cancellation.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onSetFailure(message: String) {
        if (continuation.isActive) {
            // WebRTC's failure message is not passed on, so callers only see this fixed text.
            continuation.resumeWithException(IOException("通话协商失败"))
        }
    }

    override fun onCreateFailure(message: String) {
    }

    override fun onCreateSuccess(description: SessionDescription) {
    }
}
