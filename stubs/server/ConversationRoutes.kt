// Stand-in of the chat backend, which can't be had here: a member's own settings of a conversation
// (pin, do-not-disturb, hidden, archived), clearing and deleting it from their list, and opening a
// direct conversation, as the main screen's chat and contacts tabs call them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ClearConversationRequest
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.ConversationPreferencesRequest
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.UserIdRequest
import java.time.Instant
import java.util.UUID

fun Router.conversationRoutes() {
    patch("/api/v1/conversations/{id}/preferences") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        val body = exchange.body(ConversationPreferencesRequest::class.java)
        if (body.pinned == null && body.doNotDisturb == null && body.hidden == null && body.archived == null) throw badRequest()
        val now = Instant.now().toString()
        val preferences = record.preferences.getOrPut(me) { MemberPreferences() }
        body.pinned?.let { preferences.pinnedAt = if (it) preferences.pinnedAt ?: now else null }
        body.doNotDisturb?.let { preferences.doNotDisturb = it }
        body.hidden?.let { preferences.hiddenAt = if (it) preferences.hiddenAt ?: now else null }
        body.archived?.let { preferences.archivedAt = if (it) preferences.archivedAt ?: now else null }
        exchange.backend.conversationFor(record, me)
    }

    // Clears the history for the caller only: what they see starts after the current last seq.
    post("/api/v1/conversations/{id}/clear") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        val scope: String? = exchange.body(ClearConversationRequest::class.java).scope
        if (scope != "FOR_ME") throw badRequest("Unsupported scope")
        val manager = record.members[me]?.role in setOf("OWNER", "ADMIN")
        if (record.conversation.type == "GROUP" && !record.conversation.clearHistoryEnabled && !manager) {
            throw forbidden("Clearing the history is turned off in this group")
        }
        record.preferences.getOrPut(me) { MemberPreferences() }.clearedSeq = record.messages.lastOrNull()?.seq ?: 0L
        exchange.backend.conversationFor(record, me)
    }

    // Removes the conversation from the caller's list; the other members keep it.
    delete("/api/v1/conversations/{id}") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        record.preferences.getOrPut(me) { MemberPreferences() }.apply {
            deletedAt = Instant.now().toString()
            clearedSeq = record.messages.lastOrNull()?.seq ?: 0L
        }
        OkResponse(ok = true)
    }

    // The direct conversation of the two users, made on first use; opening it brings it back to
    // a list it was deleted from.
    post("/api/v1/conversations/direct") { exchange ->
        val backend = exchange.backend
        val me = exchange.user
        val otherId: String? = exchange.body(UserIdRequest::class.java).userId
        val other = otherId?.let(backend.users::get) ?: throw notFound("User not found")
        if (other.user.id == me.user.id) throw badRequest("You cannot chat with yourself")
        val record = backend.conversations.values.firstOrNull {
            it.conversation.type == "DIRECT" && it.members.keys == setOf(me.user.id, other.user.id)
        } ?: ConversationRecord(
            Conversation(id = UUID.randomUUID().toString(), type = "DIRECT", createdAt = Instant.now().toString(), updatedAt = Instant.now().toString()),
        ).also { created ->
            listOf(me, other).forEach { created.members[it.user.id] = ConversationMember(it.publicUser, joinedAt = created.conversation.createdAt) }
            backend.conversations[created.conversation.id] = created
        }
        record.preferences[me.user.id]?.deletedAt = null
        backend.conversationFor(record, me.user.id)
    }
}
