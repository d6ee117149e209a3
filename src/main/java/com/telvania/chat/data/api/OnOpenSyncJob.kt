/*
 * Catches a connection up after it opens by running a full or incremental sync through the
 * listener, then replaying events buffered meanwhile. If this generation is still current, it
 * clears the retry count, the resync flag and the job, then signals readiness. Any other failure
 * closes the socket and disconnects this generation.
 */
package com.telvania.chat.data.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.WebSocket

internal class OnOpenSyncJob : suspend (CoroutineScope) -> Unit {

    private val fullSync: Boolean

    private val syncListener: RealtimeListener

    private val client: RealtimeClient

    private val connectionGeneration: Long

    private val webSocket: WebSocket

    constructor(fullSync: Boolean, syncListener: RealtimeListener, client: RealtimeClient, connectionGeneration: Long, webSocket: WebSocket) : super() {
        this.fullSync = fullSync;
        this.syncListener = syncListener;
        this.client = client;
        this.connectionGeneration = connectionGeneration;
        this.webSocket = webSocket;
    }

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (fullSync) syncListener.fullSync() else syncListener.syncEvents()
            client.drainBufferedEvents(connectionGeneration)
            // The generation check and the state reset share the client's lock, so onRealtimeReady
            // also runs while the lock is held.
            synchronized(client) {
                // A newer connection has taken over; leave its state alone
                if (!client.isCurrent(connectionGeneration)) return
                client.attempts = 0
                client.fullSyncRequired = false
                client.syncJob = null
                client.listener?.onRealtimeReady()
            }
        } catch (exception: CancellationException) {
            // Rethrown so that cancelling the job is not handled as a sync failure.
            throw exception
        } catch (exception: Exception) {
            webSocket.close(1012, "事件补偿失败")
            client.disconnect(connectionGeneration)
        }
    }


}
