package com.telvania.chat.data.api

/**
 * Call start with a callback when the network is restored or switches; call stop to end
 * monitoring.
 */
interface NetworkMonitor {
    fun start(onRestoreOrSwitch: () -> Unit)
    fun stop()
}
