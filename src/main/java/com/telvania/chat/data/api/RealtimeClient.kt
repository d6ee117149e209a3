package com.telvania.chat.data.api

import android.content.Context
import com.google.gson.Gson
import com.telvania.chat.data.local.TokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The realtime WebSocket of the signed-in account. Each (re)connection gets a new generation, and
 * work that belongs to an older one is dropped. On open the listener first catches up on missed
 * events (OnOpenSyncJob); events that arrive meanwhile are buffered and handed on afterwards, in
 * order. A lost connection is retried with a growing delay (ReconnectDelay), and at once when the
 * network comes back.
 */
@Singleton
class RealtimeClient @Inject constructor(
    private val client: OkHttpClient,
    private val store: TokenStore,
    private val gson: Gson,
    private val endpoints: ApiEndpointSelector,
    @ApplicationContext context: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val networkMonitor: NetworkMonitor = AndroidNetworkMonitor(context)
    private val _events = MutableSharedFlow<WsEnvelope>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEnvelope> = _events
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    internal var listener: RealtimeListener? = null
    internal var attempts = 0
    internal var fullSyncRequired = true
    internal var syncJob: Job? = null
    private var generation = 0L
    private var running = false
    private var socket: WebSocket? = null
    private var ready = false
    private val buffered = ArrayDeque<String>()
    private var reconnectJob: Job? = null

    /** Connects for [listener]; a new start replaces the previous listener and connection. */
    fun start(listener: RealtimeListener) {
        val next = synchronized(this) {
            closeLocked()
            this.listener = listener
            running = true
            attempts = 0
            fullSyncRequired = true
            ++generation
        }
        networkMonitor.start { reconnectNow() }
        scope.launch { connect(next) }
    }

    fun stop() {
        val previous = synchronized(this) {
            closeLocked()
            running = false
            generation++
            listener.also { listener = null }
        }
        networkMonitor.stop()
        previous?.onRealtimeStopped()
    }

    /** Sends one frame as JSON; false when no connection is open or the frame is refused. */
    fun send(frame: Any): Boolean {
        val current = synchronized(this) { socket } ?: return false
        return current.send(gson.toJson(frame))
    }

    internal fun isCurrent(connectionGeneration: Long): Boolean =
        synchronized(this) { running && connectionGeneration == generation }

    internal suspend fun connect(expectedGeneration: Long) {
        if (!isCurrent(expectedGeneration)) return
        val token = store.currentSession()?.accessToken?.takeIf { it.isNotBlank() }
        val request = Request.Builder()
            .url("${endpoints.currentBaseUrl()}/api/v1/ws")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        synchronized(this) {
            if (!isCurrent(expectedGeneration) || socket != null) return
            socket = client.newWebSocket(request, SocketListener(expectedGeneration))
        }
    }

    /** Ends the connection of [connectionGeneration] and schedules the next attempt. */
    internal fun disconnect(connectionGeneration: Long) {
        val notify = synchronized(this) {
            if (!isCurrent(connectionGeneration)) return
            socket?.cancel()
            dropConnectionLocked()
            val next = ++generation
            val wait = min(30_000L, 1_000L shl min(attempts, 5))
            attempts++
            reconnectJob = scope.launch(block = ReconnectDelay(wait, this, next))
            listener
        }
        notify?.onRealtimeDisconnected()
    }

    /** Parses one frame and hands it to the listener and to [events]; frames of older connections are dropped. */
    internal fun deliverEvent(connectionGeneration: Long, text: String) {
        if (!isCurrent(connectionGeneration)) return
        val envelope = runCatching { gson.fromJson(text, WsEnvelope::class.java) }.getOrNull() ?: return
        listener?.onEvent(envelope)
        _events.tryEmit(envelope)
    }

    /** Hands on the frames buffered during the catch-up sync; frames after this go straight through. */
    internal suspend fun drainBufferedEvents(connectionGeneration: Long) {
        while (true) {
            val text = synchronized(this) {
                if (!isCurrent(connectionGeneration)) return
                buffered.removeFirstOrNull() ?: run {
                    ready = true
                    return
                }
            }
            coroutineScope(DrainedEventDelivery(this, connectionGeneration, text))
        }
    }

    private fun reconnectNow() {
        val next = synchronized(this) {
            if (!running || socket != null) return
            reconnectJob?.cancel()
            generation
        }
        scope.launch { connect(next) }
    }

    private fun closeLocked() {
        socket?.close(1000, null)
        dropConnectionLocked()
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /** Forgets the current socket with its buffered frames and catch-up sync. */
    private fun dropConnectionLocked() {
        socket = null
        ready = false
        buffered.clear()
        syncJob?.cancel()
        syncJob = null
        _connected.value = false
    }

    private inner class SocketListener(private val connectionGeneration: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@RealtimeClient) {
                if (!isCurrent(connectionGeneration)) return
                _connected.value = true
                val syncListener = listener ?: return
                syncJob = scope.launch(
                    block = OnOpenSyncJob(fullSyncRequired, syncListener, this@RealtimeClient, connectionGeneration, webSocket),
                )
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@RealtimeClient) {
                if (!isCurrent(connectionGeneration)) return
                if (!ready) {
                    buffered.addLast(text)
                    return
                }
            }
            deliverEvent(connectionGeneration, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            disconnect(connectionGeneration)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            disconnect(connectionGeneration)
        }
    }
}
