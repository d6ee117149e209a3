/*
 * Describes a user's membership in a conversation; role defaults to MEMBER and read sequence to
 * zero.
 */
package com.telvania.chat.data.api

data class ConversationMember(
    val user: PublicUser = PublicUser(),
    val role: String = "MEMBER",
    val joinedAt: String = "",
    val lastReadSeq: Long = 0,
    val mutedUntil: String? = null,
    val nextMessageAt: String? = null,
)
