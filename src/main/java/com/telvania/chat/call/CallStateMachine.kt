/*
 * Derives local call phases from server call records and local events. ENDED is terminal: neither
 * reduce nor locallyEnded changes it afterwards.
 */
package com.telvania.chat.call

import com.telvania.chat.data.api.Call

object CallStateMachine {
    fun outgoing(call: Call): LocalCallState = LocalCallState(
        call = call,
        phase = CallPhase.DIALING,
        speakerOn = call.type == "VIDEO",
        initiatedByMe = true,
    )

    fun incoming(call: Call): LocalCallState {
        require(call.status == "RINGING") { "Only ringing calls can be incoming" }
        return LocalCallState(
            call = call,
            phase = CallPhase.INCOMING,
            speakerOn = call.type == "VIDEO",
        )
    }

    fun reduce(current: LocalCallState, call: Call): LocalCallState {
        if (current.phase == CallPhase.ENDED) return current
        // Updates for a different call id are ignored while a call is held. A state with no call
        // id takes the first update it gets.
        if (current.call?.id != null && current.call.id != call.id) return current
        val phase = when (call.status) {
            "ACCEPTED", "CONNECTED" ->
                if (current.phase == CallPhase.CONNECTED) CallPhase.CONNECTED else CallPhase.CONNECTING
            "RINGING" -> when (current.phase) {
                // A RINGING update keeps DIALING or INCOMING. Otherwise it moves the state to
                // INCOMING.
                CallPhase.DIALING, CallPhase.INCOMING -> current.phase
                else -> CallPhase.INCOMING
            }
            "ENDED" -> CallPhase.ENDED
            else -> current.phase
        }
        // endReason is always copied from the server record, even when the phase is unchanged.
        return current.copy(call = call, phase = phase, endReason = call.endReason)
    }

    /**
     * Only DIALING and CONNECTING move to CONNECTED, so a late peer event after ENDED has no
     * effect.
     */
    fun peerConnected(current: LocalCallState): LocalCallState =
        if (current.phase == CallPhase.CONNECTING || current.phase == CallPhase.DIALING) {
            current.copy(phase = CallPhase.CONNECTED)
        } else {
            current
        }

    /**
     * IDLE and ENDED stay as they are. Any other phase ends with the given reason.
     */
    fun locallyEnded(current: LocalCallState, reason: String): LocalCallState =
        if (current.phase == CallPhase.IDLE || current.phase == CallPhase.ENDED) {
            current
        } else {
            current.copy(phase = CallPhase.ENDED, endReason = reason)
        }
}
