package com.telvania.chat.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NetworkChangeCheck(
    private val manager: CallManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Callbacks that arrive before monitoring has started are ignored.
        if (!manager.networkStarted) return
        // The first callback after registration reports the current network, not a change
        if (manager.skipInitialNetworkCallback) {
            manager.skipInitialNetworkCallback = false
            return
        }
        val current = manager._state.value
        val call = current.call ?: return
        val callId = call.id ?: return
        if (!manager.canRecover(callId)) return
        // Cancelling the pending job means only the last callback in a 400 ms burst triggers
        // recovery.
        manager.networkJob?.cancel()
        // Debounce bursts of network callbacks before recovering
        manager.networkJob = manager.scope.launch {
            delay(CallManager.NETWORK_DEBOUNCE_MS)
            manager.recoverConnection(callId, "NETWORK_CHANGED")
        }
    }
}
