// Stand-in of the chat backend, which can't be had here: red packets sent into a conversation as
// the chat screen calls them. A packet is created with its amount in cents (a string), a total
// count of shares, a type (DIRECT in a direct chat; NORMAL, split equally, or LUCKY, split at
// random, in a group) and the sender's idempotency key, and posted as a RED_PACKET message. Each
// claim takes the next share; a member claims once, and nobody after the last share. Each member
// sees the packet as their own (claimed by them, may they claim), and every claim pushes
// redPacket.updated to the members.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.api.CreateRedPacketRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.RedPacketClaim
import com.telvania.chat.data.api.RedPacketClaimResult
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.data.api.RedPacketEvent
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

/** One claimed share: who took it, how many cents, when. */
class RedPacketShare(val id: String, val userId: String, val cents: Long, val createdAt: Instant)

class RedPacketRecord(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val type: String,
    val totalCents: Long,
    val totalCount: Int,
    val displayAmountCents: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    /** The sender's idempotency key and the request it was given for. */
    val idempotencyKey: String,
    val request: CreateRedPacketRequest,
) {
    var messageId = ""
    var remainingCents = totalCents
    /** Oldest first. */
    val shares = mutableListOf<RedPacketShare>()
    var completedAt: Instant? = null

    val remainingCount: Int get() = totalCount - shares.size
}

class RedPacketState {
    val packets = LinkedHashMap<String, RedPacketRecord>()

    fun clear() = packets.clear()
}

/** How long a packet can be claimed. */
val RED_PACKET_LIFETIME: Duration = Duration.ofHours(24)

private val CENTS = Regex("\\d{1,15}")

fun Router.redPacketRoutes() {
    post("/api/v1/conversations/{id}/red-packets") { exchange ->
        val backend = exchange.backend
        val sender = exchange.user
        val me = sender.user.id
        val record = backend.memberConversation(exchange.param("id"), me)
        if (backend.features[ClientFeatures.RED_PACKETS_CREATE] == false) throw forbidden("Sending red packets is paused")
        val body = exchange.body(CreateRedPacketRequest::class.java)
        val key: String? = body.idempotencyKey
        val clientMsgId: String? = body.clientMsgId
        if (key.isNullOrBlank()) throw badRequest("idempotencyKey is required")
        if (clientMsgId.isNullOrBlank()) throw badRequest("clientMsgId is required")
        val password: String? = body.password
        if (password == null || !Secrets.verifyPassword(password, sender.passwordHash)) throw forbidden("Password is incorrect")
        // A retried request gets the packet it created; the same key for another request is refused.
        backend.redPackets.packets.values.firstOrNull { it.senderId == me && it.idempotencyKey == key }?.let { packet ->
            if (packet.request.copy(password = "") != body.copy(password = "")) throw conflict("Idempotency key was already used for a different request")
            return@post RedPacketDetails(backend.redPacketFor(packet, me), backend.claimsOf(packet))
        }
        if (record.messages.any { it.clientMsgId == clientMsgId && it.sender.id == me }) throw conflict("clientMsgId was already used")
        val amountText: String? = body.amountCents
        val total = amountText?.takeIf { it.matches(CENTS) }?.toLong()?.takeIf { it > 0 } ?: throw badRequest("Amount must be a positive integer")
        val count = body.totalCount
        if (count < 1) throw badRequest("Invalid red packet count")
        val type: String? = body.type
        if (record.conversation.type == "DIRECT") {
            if (type != "DIRECT" || count != 1) throw badRequest("Direct red packets must contain exactly one share")
        } else if (type != "NORMAL" && type != "LUCKY") {
            throw badRequest("Unsupported red packet type")
        }
        if (total < count) throw badRequest("Every red packet share must be at least one cent")
        if (type == "NORMAL" && total % count != 0L) throw badRequest("Normal red packets must divide equally between all shares")
        val displayText: String? = body.displayAmountCents
        if (displayText != null) {
            if (!sender.user.redPacketCustomDisplayAmountEnabled) throw forbidden("Custom red packet display amounts require administrator permission")
            if (!displayText.matches(CENTS) || displayText.toLong() <= 0) throw badRequest("Invalid amount")
        }
        val now = Instant.now()
        val packet = RedPacketRecord(
            UUID.randomUUID().toString(), record.conversation.id, me, type, total, count, displayText,
            now, now.plus(RED_PACKET_LIFETIME), key, body,
        )
        backend.redPackets.packets[packet.id] = packet
        val message = try {
            postMessage(backend, record, me, Message(type = "RED_PACKET", clientMsgId = clientMsgId, redPacket = RedPacket(id = packet.id)))
        } catch (refused: ApiError) {
            backend.redPackets.packets.remove(packet.id)
            throw refused
        }
        packet.messageId = message.id
        RedPacketDetails(backend.redPacketFor(packet, me), emptyList())
    }

    get("/api/v1/red-packets/{id}") { exchange ->
        val packet = exchange.memberPacket()
        RedPacketDetails(exchange.backend.redPacketFor(packet, exchange.session.userId), exchange.backend.claimsOf(packet))
    }

    post("/api/v1/red-packets/{id}/claim") { exchange ->
        val backend = exchange.backend
        val me = exchange.session.userId
        val packet = exchange.memberPacket()
        val now = Instant.now()
        if (backend.conversations[packet.conversationId]?.conversation?.dissolvedAt != null) throw conflict("This red packet is no longer active")
        if (packet.type == "DIRECT" && packet.senderId == me) throw forbidden("Only the other direct conversation member can claim this red packet")
        if (packet.shares.any { it.userId == me }) throw conflict("You already claimed this red packet")
        if (packet.remainingCount == 0) throw conflict("All red packet shares have been claimed")
        if (!now.isBefore(packet.expiresAt)) throw conflict("This red packet has expired")
        val share = RedPacketShare(UUID.randomUUID().toString(), me, nextShare(packet), now)
        packet.shares += share
        packet.remainingCents -= share.cents
        if (packet.remainingCount == 0) packet.completedAt = now
        backend.conversations[packet.conversationId]?.members?.keys?.forEach {
            backend.record(it, "redPacket.updated", RedPacketEvent(backend.redPacketFor(packet, it)))
        }
        val claims = backend.claimsOf(packet)
        RedPacketClaimResult(backend.redPacketFor(packet, me), claims, claims.first { it.id == share.id })
    }
}

/**
 * The cents of the next share: all that is left for the last one; an equal part of a NORMAL
 * packet; for a LUCKY one a random amount up to twice the average left, keeping a cent for each
 * share after it.
 */
private fun nextShare(packet: RedPacketRecord): Long {
    val left = packet.remainingCount
    return when {
        left == 1 -> packet.remainingCents
        packet.type == "NORMAL" -> packet.totalCents / packet.totalCount
        else -> {
            val most = minOf(packet.remainingCents - (left - 1), 2 * packet.remainingCents / left)
            Random.nextLong(1, most + 1)
        }
    }
}

/** The packet of the path's id, in a conversation the caller is a member of, or a 404. */
private fun Exchange.memberPacket(): RedPacketRecord {
    val packet = backend.redPackets.packets[param("id")]
    val userId = session.userId
    return packet?.takeIf { userId in backend.conversations[it.conversationId]?.members.orEmpty() }
        ?: throw notFound("Red packet not found")
}

private fun Backend.claimsOf(packet: RedPacketRecord): List<RedPacketClaim> = packet.shares.map { share ->
    RedPacketClaim(share.id, users[share.userId]?.publicUser ?: throw notFound("User not found"), share.cents.toString(), share.createdAt.toString())
}

/** The packet as [viewerId] sees it: whether they claimed it, and what, and whether they may claim it. */
fun Backend.redPacketFor(packet: RedPacketRecord, viewerId: String): RedPacket {
    val mine = packet.shares.firstOrNull { it.userId == viewerId }
    val status = when {
        packet.remainingCount == 0 -> "COMPLETED"
        !Instant.now().isBefore(packet.expiresAt) -> "EXPIRED"
        else -> "OPEN"
    }
    return RedPacket(
        id = packet.id,
        messageId = packet.messageId,
        conversationId = packet.conversationId,
        senderId = packet.senderId,
        type = packet.type,
        totalAmountCents = packet.totalCents.toString(),
        remainingAmountCents = packet.remainingCents.toString(),
        totalCount = packet.totalCount,
        remainingCount = packet.remainingCount,
        status = status,
        expiresAt = packet.expiresAt.toString(),
        createdAt = packet.createdAt.toString(),
        completedAt = packet.completedAt?.toString(),
        claimedByMe = mine != null,
        myClaimAmountCents = mine?.cents?.toString(),
        canClaim = status == "OPEN" && mine == null && !(packet.type == "DIRECT" && packet.senderId == viewerId),
        displayAmountCents = packet.displayAmountCents,
    )
}

/** A RED_PACKET message's packet as [viewerId] sees it now. */
fun Backend.redPacketIn(message: Message, viewerId: String): RedPacket? =
    message.redPacket?.let { shown -> redPackets.packets[shown.id]?.let { redPacketFor(it, viewerId).copy(messageId = message.id) } ?: shown }
