/*
 * Records one wallet ledger movement, keeping available and frozen balances apart, each with its
 * change and its resulting value.
 */
package com.telvania.chat.data.api

/**
 * Cent amounts are strings defaulting to "0", so they must be converted before any arithmetic.
 */
data class WalletLedgerEntry(
    val id: String = "",
    val type: String = "",
    val amountCents: String = "0",
    val availableDeltaCents: String = "0",
    val frozenDeltaCents: String = "0",
    val availableAfterCents: String = "0",
    val frozenAfterCents: String = "0",
    val withdrawalId: String? = null,
    val redPacketId: String? = null,
    val reason: String? = null,
    val createdAt: String = ""
)
