// Stand-in of the chat backend, which can't be had here: groups (create, detail, title,
// announcement, avatar, members, invitations, roles, mute, removal, transfer, dissolve, leave,
// policy), invite links and joining through them, join requests, and the reports and abuse cases
// of a group. Owners and administrators are checked as the app's error texts name them; group
// events reach the members through the event log.
package com.telvania.chat.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.AbuseCaseEvent
import com.telvania.chat.data.api.AnnouncementRequest
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationDeletedEvent
import com.telvania.chat.data.api.ConversationEvent
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.ConversationReportEvent
import com.telvania.chat.data.api.CreateGroupRequest
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.GroupInviteLink
import com.telvania.chat.data.api.GroupInvitePreview
import com.telvania.chat.data.api.GroupJoinApplyResponse
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupJoinRequestEvent
import com.telvania.chat.data.api.GroupMemberJoinedEvent
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.GroupPolicyEvent
import com.telvania.chat.data.api.HandleAbuseCaseRequest
import com.telvania.chat.data.api.HandleReportRequest
import com.telvania.chat.data.api.InvitationConversation
import com.telvania.chat.data.api.InviteMembersRequest
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.MemberRoleRequest
import com.telvania.chat.data.api.MuteMemberRequest
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.UpdateGroupTitleRequest
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.api.withGroupPolicy
import java.time.Instant
import java.util.UUID

/** What groups keep beside their ConversationRecord. */
class GroupStore {
    class InviteLink(val conversationId: String, val token: String, val createdAt: Instant)

    class JoinRequest(val id: String, val conversationId: String, val requesterId: String, val createdAt: Instant) {
        var status = "PENDING"
        var respondedAt: Instant? = null
    }

    /** Each group's live invite link by conversation id: rotating replaces it, revoking drops it. */
    val inviteLinks = HashMap<String, InviteLink>()
    val joinRequests = LinkedHashMap<String, JoinRequest>()
    /** Reports about a group's members or messages, by id; whoever files one puts it here. */
    val reports = LinkedHashMap<String, ConversationReport>()
    /** Cases that the anti-abuse checks open about a group, by id. */
    val abuseCases = LinkedHashMap<String, AbuseCase>()
    fun clear() {
        inviteLinks.clear()
        joinRequests.clear()
        reports.clear()
        abuseCases.clear()
    }
}

private const val MANAGE_SETTINGS = "Only a group owner or administrator can modify group settings"
private const val MANAGE_INVITES = "Only a group owner or administrator can manage group invites"
private const val VIEW_JOIN_REQUESTS = "Only a group owner or administrator can view join requests"

fun Router.groupRoutes() {
    // The creator owns the group; the members chosen must be the creator's contacts.
    post("/api/v1/conversations/groups") { exchange ->
        val backend = exchange.backend
        val creator = exchange.user
        val body = exchange.body(CreateGroupRequest::class.java)
        val title: String? = body.title
        val memberIds: List<String>? = body.memberIds
        val trimmed = title?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest()
        val invitees = memberIds.orEmpty().distinct().filter { it != creator.user.id }.map { backend.contactToAdd(creator.user.id, it) }
        val now = Instant.now().toString()
        val record = ConversationRecord(Conversation(id = UUID.randomUUID().toString(), type = "GROUP", title = trimmed, createdAt = now, updatedAt = now))
        record.members[creator.user.id] = ConversationMember(creator.publicUser, role = "OWNER", joinedAt = now)
        invitees.forEach { record.members[it.user.id] = ConversationMember(it.publicUser, joinedAt = now) }
        backend.conversations[record.conversation.id] = record
        record.members.keys.forEach { backend.record(it, "conversation.new", ConversationEvent(backend.conversationFor(record, it))) }
        backend.conversationFor(record, creator.user.id)
    }

    patch("/api/v1/conversations/{id}/title") { exchange ->
        val title: String? = exchange.body(UpdateGroupTitleRequest::class.java).title
        val trimmed = title?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: throw badRequest()
        exchange.changeGroup { it.copy(title = trimmed) }
    }

    patch("/api/v1/conversations/{id}/announcement") { exchange ->
        val text: String? = exchange.body(AnnouncementRequest::class.java).announcement
        if (text == null || text.length > 2000) throw badRequest()
        exchange.changeGroup { it.copy(announcement = text, announcementUpdatedAt = Instant.now().toString()) }
    }

    // A multipart "file" part whose bytes are of the image type it names, kept with the profile
    // avatars.
    post("/api/v1/conversations/{id}/avatar") { exchange ->
        exchange.manageableGroup(MANAGE_SETTINGS)
        val (type, bytes) = imagePart(exchange.multipart(), "Avatar must be JPEG, PNG, or WebP", "Avatar contents do not match its image type")
        val name = "${UUID.randomUUID()}.${type.substringAfter('/')}"
        exchange.backend.avatars[name] = type to bytes
        exchange.changeGroup { it.copy(avatarUrl = "/api/v1/media/avatars/$name") }
    }

    // Contacts of the inviter join at once; ordinary members may invite only when the policy lets them.
    post("/api/v1/conversations/{id}/invitations") { exchange ->
        val backend = exchange.backend
        val inviter = exchange.user
        val record = exchange.activeGroup()
        if (record.roleOf(inviter.user.id) == "MEMBER" && !record.conversation.memberInviteEnabled) {
            throw forbidden("Members cannot invite other users")
        }
        val userIds: List<String>? = exchange.body(InviteMembersRequest::class.java).userIds
        val invitees = userIds.orEmpty().distinct().filter { it !in record.members }.map { backend.contactToAdd(inviter.user.id, it) }
        if (invitees.isEmpty()) throw badRequest()
        val items = invitees.map { invitee ->
            backend.joinGroup(record, invitee)
            val invitation = InvitationRecord(UUID.randomUUID().toString(), record.conversation.id, inviter.user.id, invitee.user.id, Instant.now())
            invitation.status = "ACCEPTED"
            backend.invitations[invitation.id] = invitation
            GroupInvitation(
                id = invitation.id,
                conversation = InvitationConversation(record.conversation.id, record.conversation.title.orEmpty()),
                inviter = inviter.publicUser,
                invitee = invitee.publicUser,
                status = invitation.status,
                createdAt = invitation.createdAt.toString(),
            )
        }
        ItemsResponse(items)
    }

    // Only the owner gives or takes the administrator role.
    patch("/api/v1/conversations/{cid}/members/{uid}/role") { exchange ->
        val role: String? = exchange.body(MemberRoleRequest::class.java).role
        if (role !in setOf("ADMIN", "MEMBER")) throw badRequest()
        val record = exchange.activeGroup("cid")
        if (record.roleOf(exchange.session.userId) != "OWNER") throw forbidden()
        val target = exchange.targetMember(record)
        if (target.role == "OWNER") throw forbidden()
        exchange.changeMember(record, target.copy(role = role!!))
    }

    patch("/api/v1/conversations/{cid}/members/{uid}/mute") { exchange ->
        val until: String? = exchange.body(MuteMemberRequest::class.java).mutedUntil
        if (until != null && runCatching { Instant.parse(until) }.isFailure) throw badRequest()
        val record = exchange.manageableGroup(MANAGE_SETTINGS, "cid")
        val target = exchange.moderatedMember(record)
        exchange.changeMember(record, target.copy(mutedUntil = until))
    }

    delete("/api/v1/conversations/{cid}/members/{uid}") { exchange ->
        val record = exchange.manageableGroup(MANAGE_SETTINGS, "cid")
        val target = exchange.moderatedMember(record)
        exchange.backend.dropMember(record, target.user.id)
        OkResponse(ok = true)
    }

    // The owner hands the group over and becomes an ordinary member.
    post("/api/v1/conversations/{id}/transfer") { exchange ->
        val userId: String? = exchange.body(UserIdRequest::class.java).userId
        val record = exchange.activeGroup()
        val me = exchange.session.userId
        if (record.roleOf(me) != "OWNER") throw forbidden()
        val target = userId?.takeIf { it != me }?.let(record.members::get) ?: throw notFound("User not found")
        record.members[me] = record.members.getValue(me).copy(role = "MEMBER")
        record.members[target.user.id] = target.copy(role = "OWNER")
        exchange.backend.announce(record)
        exchange.backend.conversationFor(record, me)
    }

    post("/api/v1/conversations/{id}/dissolve") { exchange ->
        val record = exchange.activeGroup()
        val me = exchange.session.userId
        if (record.roleOf(me) != "OWNER") throw forbidden()
        val now = Instant.now().toString()
        record.conversation = record.conversation.copy(dissolvedAt = now, dissolvedById = me, updatedAt = now)
        exchange.backend.groups.inviteLinks.remove(record.conversation.id)
        exchange.backend.announce(record)
        exchange.backend.conversationFor(record, me)
    }

    // The owner must hand the group over (or dissolve it) first.
    post("/api/v1/conversations/{id}/leave") { exchange ->
        val record = exchange.group()
        val me = exchange.session.userId
        if (record.roleOf(me) == "OWNER" && record.conversation.dissolvedAt == null) throw forbidden()
        exchange.backend.dropMember(record, me)
        OkResponse(ok = true)
    }

    get("/api/v1/conversations/{id}/policy") { exchange -> exchange.group().conversation.toGroupPolicy() }

    // Only the fields sent change; a capacity sent as null clears the limit.
    patch("/api/v1/conversations/{id}/policy") { exchange ->
        val backend = exchange.backend
        val record = exchange.manageableGroup(MANAGE_SETTINGS)
        val changes = exchange.body(JsonObject::class.java)
        val current = record.conversation.toGroupPolicy()
        val merged = backend.gson.toJsonTree(current).asJsonObject
        for ((key, value) in changes.entrySet()) {
            if (key == "sampleVersion" || (key != "capacity" && !merged.has(key))) throw badRequest()
            merged.add(key, value)
        }
        val requested = try {
            backend.gson.fromJson(merged, GroupPolicy::class.java)
        } catch (error: JsonParseException) {
            throw badRequest()
        } catch (error: NumberFormatException) {
            throw badRequest()
        }
        val valid = requested.deliveryMode in setOf("RELIABLE", "MEGA") &&
            requested.slowModeSeconds in 0L..86_400L &&
            (requested.capacity == null || requested.capacity in 1L..1_000_000L) &&
            requested.sampleRate.isFinite() && requested.sampleRate in 0.0..1.0
        if (!valid) throw badRequest()
        // A new sampling rate starts a new sample, which clients tell apart by its version.
        val policy = if (requested.sampleRate != current.sampleRate) requested.copy(sampleVersion = current.sampleVersion + 1) else requested
        record.conversation = record.conversation.withGroupPolicy(policy).copy(updatedAt = Instant.now().toString())
        record.members.keys.forEach { backend.record(it, "group.policy.updated", GroupPolicyEvent(record.conversation.id, policy)) }
        policy
    }

    put("/api/v1/conversations/{id}/invite-link") { exchange ->
        val record = exchange.manageableGroup(MANAGE_INVITES)
        val store = exchange.backend.groups
        val link = store.inviteLinks.getOrPut(record.conversation.id) { GroupStore.InviteLink(record.conversation.id, Secrets.newCode(12), Instant.now()) }
        link.view()
    }

    // The old token stops working at once.
    post("/api/v1/conversations/{id}/invite-link/rotate") { exchange ->
        val record = exchange.manageableGroup(MANAGE_INVITES)
        val link = GroupStore.InviteLink(record.conversation.id, Secrets.newCode(12), Instant.now())
        exchange.backend.groups.inviteLinks[record.conversation.id] = link
        link.view()
    }

    delete("/api/v1/conversations/{id}/invite-link") { exchange ->
        val record = exchange.manageableGroup(MANAGE_INVITES)
        exchange.backend.groups.inviteLinks.remove(record.conversation.id)
        OkResponse(ok = true)
    }

    get("/api/v1/group-invites/{token}/preview") { exchange ->
        exchange.session // signed-in callers only
        val record = exchange.invitedGroup()
        GroupInvitePreview(record.conversation.title.orEmpty(), record.conversation.avatarUrl, record.members.size)
    }

    // Joins at once where the policy allows direct joining; otherwise asks the managers (once).
    post("/api/v1/group-invites/{token}/apply") { exchange ->
        val backend = exchange.backend
        val user = exchange.user
        val record = exchange.invitedGroup()
        val id = record.conversation.id
        when {
            user.user.id in record.members -> GroupJoinApplyResponse("ALREADY_MEMBER", id)
            record.conversation.directJoinEnabled -> {
                backend.joinGroup(record, user)
                GroupJoinApplyResponse("JOINED", id)
            }
            else -> {
                val request = backend.groups.joinRequests.values.firstOrNull {
                    it.conversationId == id && it.requesterId == user.user.id && it.status == "PENDING"
                } ?: GroupStore.JoinRequest(UUID.randomUUID().toString(), id, user.user.id, Instant.now()).also {
                    backend.groups.joinRequests[it.id] = it
                    backend.joinRequestChanged(record, it, "group.join-request.created")
                }
                GroupJoinApplyResponse("PENDING", request = backend.joinRequestView(request))
            }
        }
    }

    get("/api/v1/conversations/{id}/join-requests") { exchange ->
        val record = exchange.manageableGroup(VIEW_JOIN_REQUESTS)
        val backend = exchange.backend
        ItemsResponse(
            backend.groups.joinRequests.values
                .filter { it.conversationId == record.conversation.id && it.status == "PENDING" }
                .sortedByDescending { it.createdAt }
                .map(backend::joinRequestView),
        )
    }

    post("/api/v1/conversations/{id}/join-requests/{requestId}/approve") { exchange -> exchange.answerJoinRequest(true) }

    post("/api/v1/conversations/{id}/join-requests/{requestId}/reject") { exchange -> exchange.answerJoinRequest(false) }

    get("/api/v1/conversations/{id}/reports") { exchange ->
        val record = exchange.manageableGroup(MANAGE_SETTINGS)
        ItemsResponse(exchange.backend.groups.reports.values.filter { it.conversationId == record.conversation.id }.sortedByDescending { it.createdAt })
    }

    get("/api/v1/conversations/{id}/abuse-cases") { exchange ->
        val record = exchange.manageableGroup(MANAGE_SETTINGS)
        ItemsResponse(exchange.backend.groups.abuseCases.values.filter { it.conversationId == record.conversation.id }.sortedByDescending { it.createdAt })
    }

    // A pending report is upheld (RESOLVED) or turned down (REJECTED) by a manager of its group.
    patch("/api/v1/reports/{reportId}") { exchange ->
        val backend = exchange.backend
        val status: String? = exchange.body(HandleReportRequest::class.java).status
        val report = backend.groups.reports[exchange.param("reportId")] ?: throw notFound("Report not found")
        val record = backend.managedGroupOf(report.conversationId, exchange.session.userId)
        if (status !in setOf("RESOLVED", "REJECTED")) throw badRequest()
        if (report.status != "PENDING") throw conflict("Report has already been handled")
        val now = Instant.now().toString()
        val handled = report.copy(status = status!!, handledBy = exchange.user.publicUser, handledAt = now, updatedAt = now)
        backend.groups.reports[handled.id] = handled
        record.managers().forEach { backend.record(it, "report.updated", ConversationReportEvent(handled)) }
        handled
    }

    // An open or confirmed case is confirmed, found a false positive or resolved; the last two close it.
    patch("/api/v1/abuse-cases/{caseId}") { exchange ->
        val backend = exchange.backend
        val status: String? = exchange.body(HandleAbuseCaseRequest::class.java).status
        val case = backend.groups.abuseCases[exchange.param("caseId")] ?: throw notFound("Abuse case not found")
        val record = backend.managedGroupOf(case.conversationId, exchange.session.userId)
        if (status !in setOf("CONFIRMED", "FALSE_POSITIVE", "RESOLVED")) throw badRequest()
        if (case.status in setOf("FALSE_POSITIVE", "RESOLVED")) throw conflict("Abuse case has already been closed")
        val now = Instant.now().toString()
        val handled = case.copy(status = status!!, handledBy = exchange.user.publicUser, handledAt = now, updatedAt = now)
        backend.groups.abuseCases[handled.id] = handled
        record.managers().forEach { backend.record(it, "abuse-case.updated", AbuseCaseEvent(handled)) }
        handled
    }
}

private fun ConversationRecord.roleOf(userId: String): String? = members[userId]?.role

private fun ConversationRecord.managers(): List<String> =
    members.values.filter { it.role == "OWNER" || it.role == "ADMIN" }.map { it.user.id }

/** The group of the path parameter that the caller is a member of. */
private fun Exchange.group(param: String = "id"): ConversationRecord =
    backend.memberConversation(param(param), session.userId).takeIf { it.conversation.type == "GROUP" }
        ?: throw notFound("Group not found")

private fun Exchange.activeGroup(param: String = "id"): ConversationRecord =
    group(param).also { if (it.conversation.dissolvedAt != null) throw forbidden("This group has been dissolved") }

private fun Exchange.manageableGroup(message: String, param: String = "id"): ConversationRecord =
    activeGroup(param).also { if (it.roleOf(session.userId) !in setOf("OWNER", "ADMIN")) throw forbidden(message) }

/** The group of a report or case, which the caller must manage. */
private fun Backend.managedGroupOf(conversationId: String?, userId: String): ConversationRecord {
    val record = conversationId?.let(conversations::get)?.takeIf { userId in it.members } ?: throw notFound("Group not found")
    if (record.roleOf(userId) !in setOf("OWNER", "ADMIN")) throw forbidden()
    return record
}

private fun Exchange.targetMember(record: ConversationRecord): ConversationMember =
    record.members[param("uid")] ?: throw notFound("User not found")

/** A member that the caller may mute or remove: never the owner or the caller; administrators only by the owner. */
private fun Exchange.moderatedMember(record: ConversationRecord): ConversationMember {
    val target = targetMember(record)
    val callerRole = record.roleOf(session.userId)
    if (target.user.id == session.userId || target.role == "OWNER" || (target.role == "ADMIN" && callerRole != "OWNER")) throw forbidden()
    return target
}

private fun Exchange.changeGroup(change: (Conversation) -> Conversation): Conversation {
    val record = manageableGroup(MANAGE_SETTINGS)
    record.conversation = change(record.conversation).copy(updatedAt = Instant.now().toString())
    backend.announce(record)
    return backend.conversationFor(record, session.userId)
}

private fun Exchange.changeMember(record: ConversationRecord, member: ConversationMember): Conversation {
    record.members[member.user.id] = member
    backend.announce(record)
    return backend.conversationFor(record, session.userId)
}

/** Tells every member the group as they see it. */
private fun Backend.announce(record: ConversationRecord) {
    record.members.keys.forEach { record(it, "conversation.updated", ConversationEvent(conversationFor(record, it))) }
}

/** A user the inviter may add straight to a group: one of the inviter's contacts. */
private fun Backend.contactToAdd(inviterId: String, userId: String): UserRecord {
    val user = users[userId] ?: throw notFound("User not found")
    if (!areContacts(inviterId, userId)) throw forbidden("Only mutual friends can be added directly to a group")
    return user
}

/** Adds a member: the newcomer gets the group, the others hear who joined. */
private fun Backend.joinGroup(record: ConversationRecord, user: UserRecord) {
    val others = record.members.keys.toList()
    record.members[user.user.id] = ConversationMember(user.publicUser, joinedAt = Instant.now().toString())
    record(user.user.id, "conversation.new", ConversationEvent(conversationFor(record, user.user.id)))
    val joined = GroupMemberJoinedEvent(record.conversation.id, user.user.id, user.user.displayName, user.user.username)
    others.forEach { record(it, "group.member.joined", joined) }
}

/** Removes a member, who loses the group from their list, and tells the rest. */
private fun Backend.dropMember(record: ConversationRecord, userId: String) {
    record.members.remove(userId)
    record.preferences.remove(userId)
    record(userId, "conversation.deleted", ConversationDeletedEvent(record.conversation.id))
    announce(record)
}

private fun GroupStore.InviteLink.view() = GroupInviteLink("/join/$token", createdAt.toString())

/** The live group of an invite token. */
private fun Exchange.invitedGroup(): ConversationRecord {
    val link = backend.groups.inviteLinks.values.firstOrNull { it.token == param("token") } ?: throw notFound("Invite link not found")
    val record = backend.conversations[link.conversationId] ?: throw notFound("Group not found")
    if (record.conversation.dissolvedAt != null) throw forbidden("This group has been dissolved")
    return record
}

private fun Backend.joinRequestView(request: GroupStore.JoinRequest) = GroupJoinRequest(
    id = request.id,
    conversationId = request.conversationId,
    requester = users[request.requesterId]?.publicUser ?: throw notFound("User not found"),
    status = request.status,
    createdAt = request.createdAt.toString(),
    respondedAt = request.respondedAt?.toString(),
)

/** The requester and the group's managers hear of each change of a join request. */
private fun Backend.joinRequestChanged(record: ConversationRecord, request: GroupStore.JoinRequest, type: String) {
    val event = GroupJoinRequestEvent(joinRequestView(request))
    (record.managers() + request.requesterId).distinct().forEach { record(it, type, event) }
}

private fun Exchange.answerJoinRequest(approve: Boolean): GroupJoinRequest {
    val record = manageableGroup(VIEW_JOIN_REQUESTS)
    val request = backend.groups.joinRequests[param("requestId")]?.takeIf { it.conversationId == record.conversation.id }
        ?: throw notFound("Group join request not found")
    if (request.status != "PENDING") throw conflict("Group join request has already been handled")
    request.status = if (approve) "APPROVED" else "REJECTED"
    request.respondedAt = Instant.now()
    val requester = backend.users[request.requesterId]
    if (approve && requester != null && requester.user.id !in record.members) backend.joinGroup(record, requester)
    backend.joinRequestChanged(record, request, "group.join-request.updated")
    return backend.joinRequestView(request)
}
