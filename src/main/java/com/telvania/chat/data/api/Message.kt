/*
 * Holds one chat message with its sender, content and delivery state. Every property has a
 * default, so an instance can be built with no arguments. Content parts such as text, attachment,
 * reply, forward and cards are nullable and stay null when absent; `type` defaults to "TEXT".
 */
package com.telvania.chat.data.api

/**
 * Timestamps are plain strings: `createdAt` defaults to empty, while `editedAt`, `revokedAt`,
 * `moderatedAt` and `expiresAt` stay null until set.
 */
data class Message(
    val id: String = "",
    val conversationId: String = "",
    val seq: Long = 0,
    val clientMsgId: String = "",
    val sender: PublicUser = PublicUser(),
    val type: String = "TEXT",
    val text: String? = null,
    val attachment: Attachment? = null,
    val replyTo: MessageReference? = null,
    val forwardedFrom: MessageReference? = null,
    val mentionUserIds: List<String> = emptyList(),
    val reactions: List<MessageReaction> = emptyList(),
    val contactCard: PublicUser? = null,
    val linkCard: LinkCard? = null,
    val redPacket: RedPacket? = null,
    val deliveredAt: String? = null,
    val deliveryStatus: String? = null,
    val readCount: Int? = null,
    val editedAt: String? = null,
    val revokedAt: String? = null,
    val moderatedAt: String? = null,
    val expiresAt: String? = null,
    val createdAt: String = "",
    val mentionAll: Boolean = false
)
