/*
 * Callbacks that the realtime client invokes; only onEvent and syncEvents have no default body.
 */
package com.telvania.chat.data.api

import java.io.IOException

interface RealtimeListener {
    fun onEvent(event: WsEnvelope?)

    fun onRealtimeReady() {}

    fun onRealtimeDisconnected() {}

    fun onRealtimeStopped() {}

    @Throws(IOException::class)
    suspend fun syncEvents()

    /**
     * By default, a full sync does the same work as syncEvents.
     */
    @Throws(IOException::class)
    suspend fun fullSync() = syncEvents()
}
