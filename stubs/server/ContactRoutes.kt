// Stand-in of the chat backend, which can't be had here: contacts, friend requests, group
// invitations and system notices, as the main screen's contacts tab calls them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.InvitationConversation
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.UserIdRequest
import java.time.Instant
import java.util.UUID

/**
 * Registers the routes for contacts, friend requests, group invitations and notices, all working
 * on the Backend's maps. A friend request stays PENDING until its receiver accepts or declines it,
 * and pendingRequestTo refuses anyone else and any answered request. Accepting adds each user to
 * the other's contacts and records friend.request.updated for both users, while declining tells
 * only the sender. Removing a contact drops it in both directions and records contacts.changed for
 * each side. Accepting a group invitation adds the invitee as a member of the group, and the view
 * helpers give a 404 when a referenced user no longer exists.
 */
fun Router.contactRoutes() {
    get("/api/v1/contacts") { exchange ->
        val backend = exchange.backend
        ItemsResponse(
            backend.contactsOf(exchange.session.userId).mapNotNull { (id, since) ->
                backend.users[id]?.let { Contact(it.publicUser, since.toString()) }
            },
        )
    }

    delete("/api/v1/contacts/{userId}") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val other = exchange.param("userId")
        if (!backend.areContacts(me, other)) throw notFound("Contact not found")
        backend.contacts[me]?.remove(other)
        backend.contacts[other]?.remove(me)
        listOf(me, other).forEach { backend.record(it, "contacts.changed", mapOf("userId" to if (it == me) other else me)) }
        OkResponse(ok = true)
    }

    // A friend request; asking again while one is pending answers the pending one.
    post("/api/v1/contacts") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val targetId: String? = exchange.body(UserIdRequest::class.java).userId
        val target = targetId?.let(backend.users::get) ?: throw notFound("User not found")
        if (target.user.id == me) throw badRequest("You cannot add yourself")
        if (backend.areContacts(me, target.user.id)) throw conflict("Already a contact")
        val existing = backend.friendRequests.values.firstOrNull {
            it.status == "PENDING" && it.senderId == me && it.receiverId == target.user.id
        }
        if (existing != null) return@post backend.friendRequestView(existing)
        val request = FriendRequestRecord(UUID.randomUUID().toString(), me, target.user.id, Instant.now())
        backend.friendRequests[request.id] = request
        val view = backend.friendRequestView(request)
        backend.record(target.user.id, "friend.request.created", mapOf("request" to view))
        view
    }

    // Pending requests sent to (incoming) or by (outgoing) the caller, newest first.
    get("/api/v1/contacts/requests") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val mine: (FriendRequestRecord) -> Boolean = when (exchange.query("direction")) {
            "incoming" -> { request -> request.receiverId == me }
            "outgoing" -> { request -> request.senderId == me }
            else -> throw badRequest("direction must be incoming or outgoing")
        }
        ItemsResponse(
            backend.friendRequests.values.filter { it.status == "PENDING" && mine(it) }
                .sortedByDescending { it.createdAt }
                .map(backend::friendRequestView),
        )
    }

    post("/api/v1/contacts/requests/{id}/accept") { exchange ->
        val backend = exchange.backend
        val request = backend.pendingRequestTo(exchange.param("id"), exchange.session.userId)
        request.status = "ACCEPTED"
        request.respondedAt = Instant.now()
        backend.addContacts(request.senderId, request.receiverId)
        val view = backend.friendRequestView(request)
        listOf(request.senderId, request.receiverId).forEach {
            backend.record(it, "friend.request.updated", mapOf("request" to view))
        }
        view
    }

    post("/api/v1/contacts/requests/{id}/decline") { exchange ->
        val backend = exchange.backend
        val request = backend.pendingRequestTo(exchange.param("id"), exchange.session.userId)
        request.status = "DECLINED"
        request.respondedAt = Instant.now()
        val view = backend.friendRequestView(request)
        backend.record(request.senderId, "friend.request.updated", mapOf("request" to view))
        view
    }

    // The caller's group invitations, newest first.
    get("/api/v1/invitations") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        ItemsResponse(
            backend.invitations.values.filter { it.inviteeId == me }
                .sortedByDescending { it.createdAt }
                .map(backend::invitationView),
        )
    }

    // Accepting makes the invitee a member of the group.
    post("/api/v1/invitations/{id}/accept") { exchange ->
        val backend = exchange.backend
        val invitation = backend.pendingInvitationTo(exchange.param("id"), exchange.session.userId)
        val group = backend.conversations[invitation.conversationId] ?: throw notFound("Conversation not found")
        val invitee = exchange.user
        group.members.getOrPut(invitee.user.id) { ConversationMember(invitee.publicUser, joinedAt = Instant.now().toString()) }
        invitation.status = "ACCEPTED"
        backend.invitationView(invitation)
    }

    post("/api/v1/invitations/{id}/decline") { exchange ->
        val backend = exchange.backend
        backend.pendingInvitationTo(exchange.param("id"), exchange.session.userId).status = "DECLINED"
        OkResponse(ok = true)
    }

    // Newest first, of one type when asked.
    get("/api/v1/notices") { exchange ->
        val type = exchange.query("type")
        val limit = exchange.query("limit")?.let { it.toIntOrNull() ?: throw badRequest() } ?: 50
        ItemsResponse(
            exchange.backend.notices.filter { type == null || it.type == type }
                .sortedByDescending { it.publishedAt }
                .take(limit.coerceIn(1, 100)),
        )
    }
}

private fun Backend.friendRequestView(request: FriendRequestRecord) = FriendRequest(
    id = request.id,
    sender = users[request.senderId]?.publicUser ?: throw notFound("User not found"),
    receiver = users[request.receiverId]?.publicUser ?: throw notFound("User not found"),
    status = request.status,
    createdAt = request.createdAt.toString(),
    respondedAt = request.respondedAt?.toString(),
)

/** A pending request addressed to the user; answering someone else's or an answered one is refused. */
private fun Backend.pendingRequestTo(id: String, userId: String): FriendRequestRecord {
    val request = friendRequests[id]?.takeIf { it.receiverId == userId } ?: throw notFound("Friend request not found")
    if (request.status != "PENDING") throw conflict("Friend request was already answered")
    return request
}

private fun Backend.invitationView(invitation: InvitationRecord) = GroupInvitation(
    id = invitation.id,
    conversation = InvitationConversation(
        invitation.conversationId,
        conversations[invitation.conversationId]?.conversation?.title.orEmpty(),
    ),
    inviter = users[invitation.inviterId]?.publicUser ?: throw notFound("User not found"),
    invitee = users[invitation.inviteeId]?.publicUser ?: throw notFound("User not found"),
    status = invitation.status,
    createdAt = invitation.createdAt.toString(),
)

private fun Backend.pendingInvitationTo(id: String, userId: String): InvitationRecord {
    val invitation = invitations[id]?.takeIf { it.inviteeId == userId } ?: throw notFound("Invitation not found")
    if (invitation.status != "PENDING") throw conflict("Invitation was already answered")
    return invitation
}
