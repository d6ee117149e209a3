/*
 * Result of RedPacketRules.validate: total cents, packet count, optional display cents.
 */
package com.telvania.chat.ui.chat

data class ValidatedRedPacket(
    val amountCents: String,
    val totalCount: Int,
    val displayAmountCents: String? = null
)
