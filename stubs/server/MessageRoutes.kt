// Stand-in of the chat backend, which can't be had here: a conversation's messages as the chat
// screen calls them (history pages, sync, send, edit, revoke, reactions, pins, readers, read,
// forward, reports, auto-delete, hotspots, slow mode), with their events pushed to the members.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.AutoDeleteRequest
import com.telvania.chat.data.api.ConversationEvent
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.ConversationReportEvent
import com.telvania.chat.data.api.CreateConversationReportRequest
import com.telvania.chat.data.api.EditMessageRequest
import com.telvania.chat.data.api.ForwardMessageRequest
import com.telvania.chat.data.api.HotspotListResponse
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.LinkCard
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageEvent
import com.telvania.chat.data.api.MessageHotspot
import com.telvania.chat.data.api.MessagePage
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.api.MessageReaction
import com.telvania.chat.data.api.MessageReader
import com.telvania.chat.data.api.MessageReference
import com.telvania.chat.data.api.MessageReport
import com.telvania.chat.data.api.OkResponse
import com.telvania.chat.data.api.ReactionRequest
import com.telvania.chat.data.api.ReadEvent
import com.telvania.chat.data.api.ReadRequest
import com.telvania.chat.data.api.ReportMessageRequest
import com.telvania.chat.data.api.SendMessageRequest
import com.telvania.chat.data.api.SyncResponse
import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse

/** Who pinned a message of a conversation, and when. */
class PinRecord(val messageId: String, val pinnedById: String, val pinnedAt: Instant)

/** The messaging state that the conversation records don't hold: pins and reports. */
class MessageState {
    /** Each conversation's pins by message id, oldest first. */
    val pins = HashMap<String, LinkedHashMap<String, PinRecord>>()
    val messageReports = mutableListOf<MessageReport>()
    val conversationReports = mutableListOf<ConversationReport>()

    fun clear() {
        pins.clear()
        messageReports.clear()
        conversationReports.clear()
    }
}

/** How far back the hotspots of a group look, and how many they list. */
const val HOTSPOT_WINDOW_SECONDS = 3_600L
private const val HOTSPOT_LIMIT = 5

private val REPORT_CATEGORIES = setOf("SPAM", "ABUSE", "ILLEGAL", "PRIVACY", "OTHER")
private val AUTO_DELETE_PERIODS = setOf(3_600L, 86_400L, 604_800L, 2_592_000L)
private val URL_IN_TEXT = Regex("(?i)(?:https?://|www\\.)\\S+")

fun Router.messageRoutes() {
    get("/api/v1/conversations/{id}") { exchange ->
        val me = exchange.session.userId
        exchange.backend.conversationFor(exchange.backend.memberConversation(exchange.param("id"), me), me)
    }

    // The newest page, or the page before beforeSeq, oldest first.
    get("/api/v1/conversations/{id}/messages") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        val beforeSeq = exchange.query("beforeSeq")?.let { it.toLongOrNull() ?: throw badRequest() }
        val limit = (exchange.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val older = visibleMessages(exchange.backend, record, me).filter { beforeSeq == null || it.seq < beforeSeq }
        MessagePage(older.takeLast(limit), hasMore = older.size > limit)
    }

    get("/api/v1/conversations/{id}/sync") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        val afterSeq = exchange.query("afterSeq")?.toLongOrNull() ?: throw badRequest("afterSeq is required")
        val limit = (exchange.query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val newer = visibleMessages(exchange.backend, record, me).filter { it.seq > afterSeq }
        val page = newer.take(limit)
        val lastSeq = record.messages.lastOrNull()?.seq ?: 0L
        val mega = record.conversation.deliveryMode == "MEGA"
        SyncResponse(
            items = page,
            hasMore = newer.size > page.size,
            conversationLastSeq = lastSeq,
            deliveryMode = record.conversation.deliveryMode,
            syncedSeq = if (!mega) null else if (newer.size > page.size) page.last().seq else maxOf(afterSeq, lastSeq),
            observedLatestSeq = if (mega) lastSeq else null,
            sampleVersion = if (mega) record.conversation.sampleVersion else null,
        )
    }

    post("/api/v1/conversations/{id}/messages") { exchange ->
        val backend = exchange.backend
        val sender = exchange.user
        val record = backend.memberConversation(exchange.param("id"), sender.user.id)
        val body = exchange.body(SendMessageRequest::class.java)
        val givenClientMsgId: String? = body.clientMsgId
        val clientMsgId = givenClientMsgId?.takeIf(String::isNotBlank) ?: throw badRequest("clientMsgId is required")
        // A retried send of a message the server already took gets that message back.
        record.messages.firstOrNull { it.clientMsgId == clientMsgId && it.sender.id == sender.user.id }?.let { return@post it }
        val text = body.text?.trim()
        val type: String? = body.type
        val draft = when (type) {
            "TEXT" -> Message(text = text?.takeIf(String::isNotEmpty) ?: throw badRequest("Message text is required"))
            "CONTACT" -> {
                val userId: String = body.contactCardUserId ?: throw badRequest("contactCardUserId is required")
                Message(contactCard = backend.users[userId]?.publicUser ?: throw notFound("User not found"))
            }
            "LINK" -> {
                val url: String = body.linkCardUrl?.takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: throw badRequest("A valid link is required")
                val title: String = body.linkCardTitle?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("A link title is required")
                Message(linkCard = LinkCard(url, title))
            }
            // A file that the sender uploaded (POST attachments) goes out as the message's attachment.
            "IMAGE", "FILE", "VIDEO", "VOICE" -> Message(attachment = backend.attachments.owned(body.attachmentId ?: throw badRequest("attachmentId is required"), sender.user.id).attachment)
            else -> throw badRequest("Unsupported message type")
        }.copy(type = type, clientMsgId = clientMsgId)
        val replyTo = body.replyToId?.let { id -> reference(record.messages.firstOrNull { it.id == id } ?: throw badRequest("Reply target not found")) }
        val mentions = body.mentionUserIds.orEmpty().filter { it in record.members }.distinct()
        if (body.mentionAll == true && (record.conversation.type != "GROUP" || !isManager(record, sender.user.id))) {
            throw forbidden("Only the group owner and admins can mention everyone")
        }
        slowModeRefusal(backend, record, sender.user.id)?.let { return@post it }
        postMessage(backend, record, sender.user.id, draft.copy(replyTo = replyTo, mentionUserIds = mentions, mentionAll = body.mentionAll == true))
    }

    patch("/api/v1/conversations/{cid}/messages/{mid}") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("cid"), me)
        val message = findMessage(record, exchange.param("mid"))
        val given: String? = exchange.body(EditMessageRequest::class.java).text
        val text = given?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("Message text is required")
        if (message.sender.id != me) throw forbidden("Only the sender can edit a message")
        if (message.type != "TEXT" || message.revokedAt != null || message.moderatedAt != null) throw badRequest("This message can't be edited")
        requireMayPost(exchange.backend, record, me, "TEXT", text)
        update(exchange.backend, record, message.copy(text = text, editedAt = Instant.now().toString()), "message.updated", me)
    }

    // The sender revokes their own message (where the group lets members do so); a group's owner and admins any.
    post("/api/v1/conversations/{cid}/messages/{mid}/revoke") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("cid"), me)
        val message = findMessage(record, exchange.param("mid"))
        if (message.revokedAt != null) throw badRequest("This message was already revoked")
        val group = record.conversation.type == "GROUP"
        val manager = group && isManager(record, me)
        val allowed = manager || (message.sender.id == me && (!group || record.conversation.memberMessageDeleteEnabled))
        if (!allowed) throw forbidden("You can't revoke this message")
        val revoked = message.copy(
            revokedAt = Instant.now().toString(), text = null, attachment = null, contactCard = null, linkCard = null,
            mentionUserIds = emptyList(), mentionAll = false, reactions = emptyList(),
        )
        update(exchange.backend, record, revoked, "message.updated", me)
    }

    put("/api/v1/conversations/{cid}/messages/{mid}/reactions") { exchange -> react(exchange, add = true) }
    delete("/api/v1/conversations/{cid}/messages/{mid}/reactions") { exchange -> react(exchange, add = false) }

    // Newest pin first.
    get("/api/v1/conversations/{cid}/pins") { exchange ->
        val backend = exchange.backend
        val record = backend.memberConversation(exchange.param("cid"), exchange.session.userId)
        val pins = backend.messaging.pins[record.conversation.id].orEmpty().values.reversed().mapNotNull { pin ->
            val message = record.messages.firstOrNull { it.id == pin.messageId } ?: return@mapNotNull null
            MessagePin(message, backend.users[pin.pinnedById]?.publicUser ?: return@mapNotNull null, pin.pinnedAt.toString())
        }
        ItemsResponse(pins)
    }
    put("/api/v1/conversations/{cid}/messages/{mid}/pin") { exchange -> pin(exchange, pinned = true) }
    delete("/api/v1/conversations/{cid}/messages/{mid}/pin") { exchange -> pin(exchange, pinned = false) }

    // The other members who read up to the message; a group's receipt policy may hide them.
    get("/api/v1/conversations/{cid}/messages/{mid}/readers") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("cid"), me)
        val message = findMessage(record, exchange.param("mid"))
        val conversation = record.conversation
        if (conversation.type == "GROUP" &&
            (!conversation.readReceiptsEnabled || (conversation.readReceiptsAdminsOnly && !isManager(record, me)))
        ) throw forbidden("Read receipts are hidden in this group")
        val readers = record.members.values
            .filter { it.user.id != me && it.user.id != message.sender.id && it.lastReadSeq >= message.seq }
            .map { MessageReader(exchange.backend.users[it.user.id]?.publicUser ?: it.user, it.lastReadSeq) }
        ItemsResponse(readers)
    }

    // The read position only moves forward, up to the last message; the members see it as read.updated.
    post("/api/v1/conversations/{id}/read") { exchange ->
        val me = exchange.session.userId
        val record = exchange.backend.memberConversation(exchange.param("id"), me)
        val requested = exchange.body(ReadRequest::class.java).lastReadSeq
        val member = record.members.getValue(me)
        val lastReadSeq = maxOf(member.lastReadSeq, minOf(requested, record.messages.lastOrNull()?.seq ?: 0L))
        if (lastReadSeq != member.lastReadSeq) {
            record.members[me] = member.copy(lastReadSeq = lastReadSeq)
            record.members.keys.forEach { exchange.backend.record(it, "read.updated", ReadEvent(record.conversation.id, me, lastReadSeq)) }
        }
        OkResponse(ok = true)
    }

    // A copy of the message in each target conversation, as a message of the one who forwards it.
    post("/api/v1/conversations/{cid}/messages/{mid}/forward") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val source = findMessage(backend.memberConversation(exchange.param("cid"), me), exchange.param("mid"))
        if (source.revokedAt != null || source.moderatedAt != null) throw badRequest("This message can't be forwarded")
        val targets: List<String>? = exchange.body(ForwardMessageRequest::class.java).targetConversationIds
        if (targets.isNullOrEmpty()) throw badRequest("Choose where to forward it")
        val records = targets.distinct().map { backend.memberConversation(it, me) }
        records.forEach { requireMayPost(backend, it, me, source.type, source.text) }
        val copies = records.map { target ->
            val copy = Message(
                type = source.type, text = source.text, attachment = source.attachment, contactCard = source.contactCard,
                linkCard = source.linkCard, forwardedFrom = reference(source), clientMsgId = UUID.randomUUID().toString(),
            )
            postMessage(backend, target, me, copy)
        }
        ItemsResponse(copies)
    }

    post("/api/v1/conversations/{cid}/messages/{mid}/report") { exchange ->
        val me = exchange.session.userId
        val message = findMessage(exchange.backend.memberConversation(exchange.param("cid"), me), exchange.param("mid"))
        val body = exchange.body(ReportMessageRequest::class.java)
        val category: String? = body.category
        val givenDescription: String? = body.description
        val description = givenDescription?.trim()
        if (category !in REPORT_CATEGORIES || description.isNullOrEmpty()) throw badRequest("Invalid report")
        val now = Instant.now().toString()
        MessageReport(UUID.randomUUID().toString(), message.id, category!!, description, "PENDING", now, now)
            .also { exchange.backend.messaging.messageReports += it }
    }

    // A report to a group's owner and admins, who see it arrive as report.updated.
    post("/api/v1/conversations/{id}/reports") { exchange ->
        val backend = exchange.backend
        val reporter = exchange.user
        val record = backend.memberConversation(exchange.param("id"), reporter.user.id)
        val body = exchange.body(CreateConversationReportRequest::class.java)
        val reasonCode: String? = body.reasonCode
        if (reasonCode !in REPORT_CATEGORIES) throw badRequest("Invalid report")
        val message = body.messageId?.let { findMessage(record, it) }
        val subject = (body.subjectId ?: message?.sender?.id)?.let { backend.users[it]?.publicUser }
        val now = Instant.now().toString()
        val report = ConversationReport(
            id = UUID.randomUUID().toString(), reporter = reporter.publicUser, subject = subject,
            conversationId = record.conversation.id, messageId = message?.id, reasonCode = reasonCode!!,
            details = body.details?.trim(), createdAt = now, updatedAt = now,
        )
        backend.messaging.conversationReports += report
        record.members.values.filter { it.role == "OWNER" || it.role == "ADMIN" }
            .forEach { backend.record(it.user.id, "report.updated", ConversationReportEvent(report)) }
        report
    }

    // DEFAULT follows the account's default (none here), OFF turns it off, CUSTOM sets a period.
    patch("/api/v1/conversations/{id}/auto-delete") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val record = backend.memberConversation(exchange.param("id"), me)
        if (record.conversation.type == "GROUP" && !isManager(record, me)) throw forbidden("Only the group owner and admins can change auto-delete")
        val body = exchange.body(AutoDeleteRequest::class.java)
        val mode: String? = body.mode
        record.conversation = when (mode) {
            "DEFAULT" -> record.conversation.copy(autoDeleteAfterSeconds = null, autoDeleteOverridden = false)
            "OFF" -> record.conversation.copy(autoDeleteAfterSeconds = null, autoDeleteOverridden = true)
            "CUSTOM" -> record.conversation.copy(
                autoDeleteAfterSeconds = body.seconds?.takeIf { it in AUTO_DELETE_PERIODS } ?: throw badRequest("Unsupported period"),
                autoDeleteOverridden = true,
            )
            else -> throw badRequest("Unsupported mode")
        }.copy(updatedAt = Instant.now().toString())
        record.members.keys.forEach { backend.record(it, "conversation.updated", ConversationEvent(backend.conversationFor(record, it))) }
        backend.conversationFor(record, me)
    }

    get("/api/v1/conversations/{id}/hotspots") { exchange ->
        val record = exchange.backend.memberConversation(exchange.param("id"), exchange.session.userId)
        HotspotListResponse(hotspots(record), HOTSPOT_WINDOW_SECONDS, Instant.now().toString())
    }
}

private fun isManager(record: ConversationRecord, userId: String): Boolean =
    record.members[userId]?.role.let { it == "OWNER" || it == "ADMIN" }

/** The messages a member sees: after what they cleared, not yet expired, oldest first. */
private fun visibleMessages(backend: Backend, record: ConversationRecord, userId: String): List<Message> {
    val cleared = record.preferences[userId]?.clearedSeq ?: 0L
    val now = Instant.now()
    return record.messages.filter { message ->
        message.seq > cleared && message.expiresAt?.let { Instant.parse(it).isAfter(now) } != false
    }.map { shownTo(backend, record, it, userId) }
}

/**
 * A message as [viewerId] gets it: with its sender's current profile and, when it is their own,
 * how many others read it (a group) or whether the other one did (a direct chat).
 */
private fun shownTo(backend: Backend, record: ConversationRecord, message: Message, viewerId: String): Message {
    val shown = message.copy(sender = backend.users[message.sender.id]?.publicUser ?: message.sender, redPacket = backend.redPacketIn(message, viewerId))
    if (message.sender.id != viewerId || message.revokedAt != null) return shown
    val readers = record.members.values.count { it.user.id != viewerId && it.lastReadSeq >= message.seq }
    return if (record.conversation.type == "GROUP") shown.copy(readCount = readers)
    else shown.copy(deliveryStatus = if (readers > 0) "READ" else message.deliveryStatus)
}

/** Tells every member about [message] through [type], each with their own view of it. */
private fun tell(backend: Backend, record: ConversationRecord, message: Message, type: String) {
    record.members.keys.forEach { backend.record(it, type, MessageEvent(shownTo(backend, record, message, it))) }
}

private fun findMessage(record: ConversationRecord, id: String): Message =
    record.messages.firstOrNull { it.id == id } ?: throw notFound("Message not found")

private fun reference(message: Message) = MessageReference(
    id = message.id, seq = message.seq, sender = message.sender, type = message.type, text = message.text,
    revokedAt = message.revokedAt, sourceHidden = message.moderatedAt != null,
)

/**
 * Refuses what the conversation doesn't let this member send: a dissolved group, a direct chat
 * with someone who isn't a contact, and for a group's ordinary members a mute, a muted group,
 * links and contact cards where the group turned them off.
 */
private fun requireMayPost(backend: Backend, record: ConversationRecord, userId: String, type: String, text: String?) {
    val conversation = record.conversation
    if (conversation.dissolvedAt != null) throw forbidden("This group was dissolved")
    if (conversation.type == "DIRECT") {
        val peer = record.members.keys.firstOrNull { it != userId }
        if (peer != null && !backend.areContacts(userId, peer)) throw forbidden("You can only message your contacts")
        return
    }
    if (isManager(record, userId)) return
    if (conversation.allMuted) throw forbidden("The group is muted")
    val mutedUntil = record.members[userId]?.mutedUntil
    if (mutedUntil != null && Instant.parse(mutedUntil).isAfter(Instant.now())) throw forbidden("You are muted in this group")
    if ((type == "LINK" || (type == "TEXT" && text != null && URL_IN_TEXT.containsMatchIn(text))) && !conversation.linkMessagesEnabled) {
        throw forbidden("Links are turned off in this group")
    }
    if (type == "CONTACT" && !conversation.contactCardsEnabled) throw forbidden("Contact cards are turned off in this group")
}

/**
 * A 429 SLOW_MODE_ACTIVE with the time of the next allowed message while the member's slow-mode
 * wait runs; null when they may send.
 */
private fun slowModeRefusal(backend: Backend, record: ConversationRecord, userId: String): MockResponse? {
    val nextMessageAt = record.members[userId]?.nextMessageAt ?: return null
    if (!Instant.parse(nextMessageAt).isAfter(Instant.now())) return null
    val error = mapOf("code" to "SLOW_MODE_ACTIVE", "message" to "Slow mode is on, wait before sending again", "details" to mapOf("nextMessageAt" to nextMessageAt))
    return MockResponse().setResponseCode(429)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(backend.gson.toJson(mapOf("error" to error)))
}

/**
 * Appends a message of [senderId] under the next seq, starts the sender's slow-mode wait, and
 * tells every member (the sender's other devices too) through message.new.
 */
internal fun postMessage(backend: Backend, record: ConversationRecord, senderId: String, draft: Message): Message {
    requireMayPost(backend, record, senderId, draft.type, draft.text)
    val now = Instant.now()
    val conversation = record.conversation
    val message = draft.copy(
        id = UUID.randomUUID().toString(),
        conversationId = conversation.id,
        seq = (record.messages.lastOrNull()?.seq ?: 0L) + 1,
        sender = backend.users.getValue(senderId).publicUser,
        createdAt = now.toString(),
        expiresAt = conversation.autoDeleteAfterSeconds?.let { now.plusSeconds(it).toString() },
    )
    record.messages += message
    record.conversation = conversation.copy(updatedAt = now.toString())
    val member = record.members.getValue(senderId)
    val exempt = conversation.slowModeExemptAdmins && isManager(record, senderId)
    record.members[senderId] = member.copy(
        lastReadSeq = message.seq,
        nextMessageAt = if (conversation.type == "GROUP" && conversation.slowModeSeconds > 0 && !exempt) now.plusSeconds(conversation.slowModeSeconds).toString() else null,
    )
    tell(backend, record, message, "message.new")
    if (message.replyTo != null) hotspotsChanged(backend, record)
    return shownTo(backend, record, message, senderId)
}

/** Stores a changed message, tells every member through [type] and returns it as [callerId] sees it. */
private fun update(backend: Backend, record: ConversationRecord, message: Message, type: String, callerId: String): Message {
    record.messages[record.messages.indexOfFirst { it.id == message.id }] = message
    tell(backend, record, message, type)
    return shownTo(backend, record, message, callerId)
}

private fun react(exchange: Exchange, add: Boolean): Message {
    val me = exchange.session.userId
    val record = exchange.backend.memberConversation(exchange.param("cid"), me)
    val message = findMessage(record, exchange.param("mid"))
    val givenEmoji: String? = exchange.body(ReactionRequest::class.java).emoji
    val emoji = givenEmoji?.takeIf(String::isNotBlank) ?: throw badRequest("emoji is required")
    if (message.revokedAt != null || message.moderatedAt != null) throw badRequest("This message can't be reacted to")
    val others = message.reactions.filter { it.emoji != emoji }
    val users = message.reactions.firstOrNull { it.emoji == emoji }?.userIds.orEmpty().filter { it != me } + listOfNotNull(me.takeIf { add })
    val reactions = if (users.isEmpty()) others else others + MessageReaction(emoji, users)
    return update(exchange.backend, record, message.copy(reactions = reactions), "message.reaction", me)
        .also { hotspotsChanged(exchange.backend, record) }
}

/** A group's owner and admins pin; in a direct chat both members do. Members see message.pin.updated. */
private fun pin(exchange: Exchange, pinned: Boolean): OkResponse {
    val backend = exchange.backend
    val me = exchange.session.userId
    val record = backend.memberConversation(exchange.param("cid"), me)
    val message = findMessage(record, exchange.param("mid"))
    if (record.conversation.type == "GROUP" && !isManager(record, me)) throw forbidden("Only the group owner and admins can pin messages")
    val pins = backend.messaging.pins.getOrPut(record.conversation.id) { LinkedHashMap() }
    if (pinned) {
        if (message.revokedAt != null || message.moderatedAt != null) throw badRequest("This message can't be pinned")
        pins.remove(message.id)
        pins[message.id] = PinRecord(message.id, me, Instant.now())
    } else if (pins.remove(message.id) == null) {
        return OkResponse(ok = true)
    }
    record.members.keys.forEach { backend.record(it, "message.pin.updated", mapOf("conversationId" to record.conversation.id)) }
    return OkResponse(ok = true)
}

/**
 * The messages of the last window that drew the most reactions and replies, most first; only
 * those that drew any.
 */
private fun hotspots(record: ConversationRecord): List<MessageHotspot> {
    val since = Instant.now().minusSeconds(HOTSPOT_WINDOW_SECONDS)
    val recent = record.messages.filter { it.revokedAt == null && Instant.parse(it.createdAt).isAfter(since) }
    return recent.map { message ->
        val replies = recent.count { it.replyTo?.id == message.id }
        message to message.reactions.sumOf { it.userIds.size } + replies
    }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .take(HOTSPOT_LIMIT)
        .mapIndexed { index, (message, count) -> MessageHotspot(message, count.toDouble(), count.toLong(), index + 1) }
}

/** A MEGA group's members learn that its hotspots changed. */
private fun hotspotsChanged(backend: Backend, record: ConversationRecord) {
    if (record.conversation.deliveryMode != "MEGA") return
    val event = mapOf("conversationId" to record.conversation.id, "generatedAt" to Instant.now().toString())
    record.members.keys.forEach { backend.record(it, "group.hotspots.updated", event) }
}
