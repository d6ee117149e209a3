package com.telvania.chat.data.api

/** Transaction history item for growth points. */
data class GrowthPointLedgerEntry(
    val id: String = "",
    val referralId: String? = null,
    val type: String = "",
    val amount: Int = 0,
    val balanceAfter: Int = 0,
    val operationKey: String = "",
    val reason: String? = null,
    val createdAt: String = ""
)
