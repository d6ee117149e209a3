// Stand-in of the chat backend, which can't be had here: the WebSocket at api/v1/ws. Frames out are
// WsEnvelope JSON; frames in are the app's TypingSignal, MessageDeliveredSignal and CallSignal.
package com.telvania.chat.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.CallAnswerEvent
import com.telvania.chat.data.api.CallErrorEvent
import com.telvania.chat.data.api.CallEvent
import com.telvania.chat.data.api.CallIceEvent
import com.telvania.chat.data.api.CallOfferEvent
import com.telvania.chat.data.api.CallSignal
import com.telvania.chat.data.api.MessageDeliveredAckEvent
import com.telvania.chat.data.api.MessageDeliveredSignal
import com.telvania.chat.data.api.TypingEvent
import com.telvania.chat.data.api.TypingSignal
import com.telvania.chat.data.api.WsEnvelope
import java.time.Instant
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** The event type that answers a message.delivered frame once the delivery is recorded. */
const val DELIVERED_ACK_EVENT = "message.delivered.ack"

fun Router.realtimeRoutes() {
    // The token is checked before the upgrade, so a missing or expired one gets a plain 401.
    get("/api/v1/ws") { exchange ->
        MockResponse().withWebSocketUpgrade(RealtimeSocket(exchange.backend, exchange.session.userId))
    }
}

private class RealtimeSocket(private val backend: Backend, private val userId: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(backend) { backend.connect(userId, webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(backend) { backend.onFrame(userId, webSocket, text) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        synchronized(backend) { backend.disconnect(userId, webSocket) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        synchronized(backend) { backend.disconnect(userId, webSocket) }
    }
}

/** Frames that aren't JSON objects with a known action are dropped. */
private fun Backend.onFrame(userId: String, socket: WebSocket, text: String) {
    val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
    val action = runCatching { frame.get("action")?.asString }.getOrNull() ?: return
    when (action) {
        "typing" -> typing(userId, gson.fromJson(frame, TypingSignal::class.java))
        "message.delivered" -> delivered(userId, socket, frame)
        "accept", "reject", "cancel", "hangup", "offer", "answer", "ice" ->
            try {
                callSignal(userId, gson.fromJson(frame, CallSignal::class.java))
            } catch (error: ApiError) {
                socket.send(gson.toJson(WsEnvelope("call.error", null, gson.toJsonTree(CallErrorEvent(error.code, error.message)))))
            }
    }
}

/** Goes to the other members' sockets only; typing is not kept in the event log. */
private fun Backend.typing(userId: String, signal: TypingSignal) {
    val conversationId: String? = signal.conversationId
    val record = conversationId?.let(conversations::get)?.takeIf { userId in it.members } ?: return
    val event = gson.toJsonTree(TypingEvent(record.conversation.id, userId, signal.typing))
    record.members.keys.filter { it != userId }.forEach { push(it, WsEnvelope("typing", null, event)) }
}

/**
 * Marks a message that a member other than its sender received as delivered, tells the sender
 * through message.updated, and acknowledges the frame to the socket that sent it.
 */
private fun Backend.delivered(userId: String, socket: WebSocket, frame: JsonObject) {
    val signal = gson.fromJson(frame, MessageDeliveredSignal::class.java)
    val givenId: String? = signal.messageId
    val messageId = givenId?.takeIf(String::isNotBlank) ?: signal.data?.messageId ?: return
    for (record in conversations.values) {
        val index = record.messages.indexOfFirst { it.id == messageId }
        if (index < 0) continue
        val message = record.messages[index]
        if (userId !in record.members || message.sender.id == userId) return
        if (message.deliveredAt == null) {
            val updated = message.copy(deliveredAt = Instant.now().toString(), deliveryStatus = "DELIVERED")
            record.messages[index] = updated
            record(message.sender.id, "message.updated", mapOf("message" to updated))
        }
        socket.send(gson.toJson(WsEnvelope(DELIVERED_ACK_EVENT, null, gson.toJsonTree(MessageDeliveredAckEvent(messageId)))))
        return
    }
}

/**
 * Moves the call through its states (call.updated to both parties, kept in their logs) or relays
 * offer, answer and ICE to the other party as call.offer, call.answer and call.ice.
 */
private fun Backend.callSignal(userId: String, signal: CallSignal) {
    val callId: String? = signal.callId
    val call = callId?.let(calls::get)?.takeIf { userId == it.caller.id || userId == it.callee.id }
        ?: throw notFound("Call not found")
    val isCaller = userId == call.caller.id
    val otherId = if (isCaller) call.callee.id else call.caller.id
    val now = Instant.now().toString()
    val mediaReady = call.status == "ACCEPTED" || call.status == "CONNECTED"
    when (signal.action) {
        "accept" -> {
            if (isCaller) throw forbidden("Only the callee can accept a call")
            if (call.status != "RINGING") throw conflict("Call state does not allow this action")
            updateCall(call.copy(status = "ACCEPTED", acceptedAt = now))
        }
        "reject" -> {
            if (isCaller) throw forbidden("Only the callee can reject a call")
            if (call.status != "RINGING") throw conflict("Call state does not allow this action")
            updateCall(call.copy(status = "ENDED", endedAt = now, endReason = "REJECTED"))
        }
        "cancel" -> {
            if (!isCaller) throw forbidden("Only the caller can cancel a call")
            if (call.status != "RINGING") throw conflict("Call state does not allow this action")
            updateCall(call.copy(status = "ENDED", endedAt = now, endReason = "CANCELLED"))
        }
        // A hang-up of a call that already ended is a no-op: both sides may hang up at once.
        "hangup" -> if (call.status != "ENDED") updateCall(call.copy(status = "ENDED", endedAt = now, endReason = "HANGUP"))
        "offer" -> {
            if (!mediaReady) throw conflict("Call must be accepted before sending an offer")
            val sdp = signal.sdp ?: throw badRequest()
            push(otherId, WsEnvelope("call.offer", null, gson.toJsonTree(CallOfferEvent(call.id, sdp, signal.epoch, signal.signalId, signal.clientTs))))
        }
        "answer" -> {
            if (!mediaReady) throw conflict("Call must be accepted before sending an answer")
            val sdp = signal.sdp ?: throw badRequest()
            push(otherId, WsEnvelope("call.answer", null, gson.toJsonTree(CallAnswerEvent(call.id, sdp, signal.epoch, signal.signalId, signal.clientTs))))
            if (call.status == "ACCEPTED") updateCall(call.copy(status = "CONNECTED", connectedAt = now))
        }
        "ice" -> {
            if (!mediaReady) throw conflict("Call is not ready for ICE candidates")
            val candidate = signal.candidate ?: throw badRequest()
            push(otherId, WsEnvelope("call.ice", null, gson.toJsonTree(
                CallIceEvent(call.id, candidate, signal.sdpMid, signal.sdpMLineIndex, signal.epoch, signal.signalId, signal.clientTs),
            )))
        }
    }
}

private fun Backend.updateCall(call: Call) {
    calls[call.id] = call
    record(call.caller.id, "call.updated", CallEvent(call))
    record(call.callee.id, "call.updated", CallEvent(call))
}
