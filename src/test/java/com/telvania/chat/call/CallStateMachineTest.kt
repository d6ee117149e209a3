package com.telvania.chat.call

import com.telvania.chat.data.api.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallStateMachineTest {
    private val ringing = Call(id = "c1", type = "VIDEO", status = "RINGING")

    @Test
    fun outgoingCallConnectsOnceAndStaysEndedAfterTheServerEndsIt() {
        var state = CallStateMachine.outgoing(ringing)
        assertEquals(CallPhase.DIALING, state.phase)
        // The screen shows the callee as the other party only for calls this side started.
        assertTrue(state.initiatedByMe)
        state = CallStateMachine.reduce(state, ringing.copy(status = "ACCEPTED"))
        assertEquals(CallPhase.CONNECTING, state.phase)
        state = CallStateMachine.peerConnected(state)
        assertEquals(CallPhase.CONNECTED, state.phase)
        // A late ACCEPTED or CONNECTED record does not drop a connected call back to connecting.
        state = CallStateMachine.reduce(state, ringing.copy(status = "ACCEPTED"))
        assertEquals(CallPhase.CONNECTED, state.phase)
        state = CallStateMachine.reduce(state, ringing.copy(status = "ENDED", endReason = "HANGUP"))
        assertEquals(CallPhase.ENDED, state.phase)
        assertEquals("HANGUP", state.endReason)
        // Nothing revives or re-ends an ended call.
        assertSame(state, CallStateMachine.reduce(state, ringing.copy(status = "ACCEPTED")))
        assertSame(state, CallStateMachine.peerConnected(state))
        assertSame(state, CallStateMachine.locallyEnded(state, "MEDIA_TIMEOUT"))
    }

    @Test
    fun incomingCallIgnoresRecordsOfAnotherCallAndEndsLocallyWithItsReason() {
        val state = CallStateMachine.incoming(ringing)
        assertEquals(CallPhase.INCOMING, state.phase)
        assertFalse(state.initiatedByMe)
        assertSame(state, CallStateMachine.reduce(state, Call(id = "c2", status = "ACCEPTED")))
        // A peer event cannot connect a call that was never accepted.
        assertSame(state, CallStateMachine.peerConnected(state))
        val ended = CallStateMachine.locallyEnded(state, "REJECTED")
        assertEquals(CallPhase.ENDED, ended.phase)
        assertEquals("REJECTED", ended.endReason)
    }
}
