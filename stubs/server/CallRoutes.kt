// Stand-in of the chat backend, which can't be had here: starting a 1:1 call in a direct
// conversation, reading one call, and the ICE servers, as CallManager calls them. Accept, reject,
// cancel, hang-up and the media signals arrive over the WebSocket (Realtime.kt).
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.CallEvent
import com.telvania.chat.data.api.CreateCallRequest
import com.telvania.chat.data.api.IceConfig
import java.time.Instant
import java.util.UUID

fun Router.callRoutes() {
    // Rings the other member of a direct conversation: call.incoming goes to their event log.
    post("/api/v1/calls") { exchange ->
        val backend = exchange.backend
        val me = exchange.user
        val body = exchange.body(CreateCallRequest::class.java)
        val conversationId: String? = body.conversationId
        val type: String? = body.type
        if (type != "AUDIO" && type != "VIDEO") throw badRequest("Unsupported call type")
        val record = backend.memberConversation(conversationId ?: throw badRequest(), me.user.id)
        if (record.conversation.type != "DIRECT") throw badRequest("Calls are only possible in direct conversations")
        val callee = record.members.keys.firstOrNull { it != me.user.id }?.let(backend.users::get)
            ?: throw notFound("User not found")
        val parties = setOf(me.user.id, callee.user.id)
        if (backend.calls.values.any { it.status != "ENDED" && (it.caller.id in parties || it.callee.id in parties) }) {
            throw conflict("A party is already in a call")
        }
        val call = Call(
            id = UUID.randomUUID().toString(),
            conversationId = record.conversation.id,
            caller = me.publicUser,
            callee = callee.publicUser,
            type = type,
            status = "RINGING",
            createdAt = Instant.now().toString(),
        )
        backend.calls[call.id] = call
        backend.record(callee.user.id, "call.incoming", CallEvent(call))
        call
    }

    // No STUN or TURN server stands behind the stand-in, so it names none and allows every
    // candidate type. Registered before calls/{id}, which would take "ice" for an id.
    get("/api/v1/calls/ice") { exchange ->
        exchange.session
        IceConfig(iceServers = emptyList(), iceTransportPolicy = "all")
    }

    get("/api/v1/calls/{id}") { exchange ->
        val me = exchange.session.userId
        exchange.backend.calls[exchange.param("id")]?.takeIf { me == it.caller.id || me == it.callee.id }
            ?: throw notFound("Call not found")
    }
}
