/*
 * Holds one call between a caller and a callee in a conversation, with its type, status and
 * timestamp strings.
 */
package com.telvania.chat.data.api

/**
 * Type and status start as "AUDIO" and "RINGING"; the later timestamps and endReason default to
 * null.
 */
data class Call(
    val id: String = "",
    val conversationId: String = "",
    val caller: PublicUser = PublicUser(),
    val callee: PublicUser = PublicUser(),
    val type: String = "AUDIO",
    val status: String = "RINGING",
    val createdAt: String = "",
    val acceptedAt: String? = null,
    val connectedAt: String? = null,
    val endedAt: String? = null,
    val endReason: String? = null
)
