/*
 * Watches the system default network and runs a callback when it returns or changes. start
 * registers at most one callback and stop unregisters it, both synchronized on the monitor, while
 * the callback object guards the last network it saw.
 */
package com.telvania.chat.data.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

class AndroidNetworkMonitor(context: Context) : NetworkMonitor {
    private val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    override fun start(onRestoreOrSwitch: () -> Unit) {
        if (callback != null) return
        val next = object : ConnectivityManager.NetworkCallback() {
            private var defaultNetwork: Network? = null
            override fun onAvailable(network: Network) {
                val changed = synchronized(this) {
                    val previous = defaultNetwork
                    defaultNetwork = network
                    previous != network
                }
                // Runs only when the network differs from the last one seen: the first report
                // after registering, one after onLost, or a switch triggers it, a repeat does not.
                if (changed) onRestoreOrSwitch()
            }
            override fun onLost(network: Network) {
                synchronized(this) { if (defaultNetwork == network) defaultNetwork = null }
            }
        }
        try {
            manager!!.registerDefaultNetworkCallback(next)
            callback = next
        } catch (_: RuntimeException) {
            // 注册失败时保持未监听状态。
            callback = null
        }
    }

    @Synchronized
    override fun stop() {
        val current = callback ?: return
        callback = null
        runCatching { manager!!.unregisterNetworkCallback(current) }
    }
}
