/*
 * Describes one withdrawal record with string amount and timestamps; every field has a default, so
 * an instance can be built when a field is absent.
 */
package com.telvania.chat.data.api

data class Withdrawal(
    val id: String = "",
    val amountCents: String = "0",
    val status: String = "PENDING",
    val bankName: String = "",
    val branchName: String? = null,
    val holderNameMasked: String = "",
    val cardNumberMasked: String = "",
    val lastFour: String = "",
    val payoutReference: String? = null,
    val rejectionReason: String? = null,
    val createdAt: String = "",
    val processedAt: String? = null,
)
