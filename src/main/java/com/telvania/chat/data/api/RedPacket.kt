/*
 * Describes a red packet's amounts, counts and status, and the viewer's claim state, with a
 * default on every field.
 */
package com.telvania.chat.data.api

/**
 * Amounts are cent counts kept as strings that default to "0", and the optional amounts default to
 * null.
 */
data class RedPacket(
    val id: String = "",
    val messageId: String = "",
    val conversationId: String = "",
    val senderId: String = "",
    val type: String = "NORMAL",
    val totalAmountCents: String = "0",
    val remainingAmountCents: String = "0",
    val totalCount: Int = 0,
    val remainingCount: Int = 0,
    val status: String = "OPEN",
    val expiresAt: String = "",
    val createdAt: String = "",
    val completedAt: String? = null,
    val claimedByMe: Boolean = false,
    val myClaimAmountCents: String? = null,
    val canClaim: Boolean = false,
    val displayAmountCents: String? = null
)
