/*
 * Records one referral between an inviter and an invitee, starting with status PENDING.
 */
package com.telvania.chat.data.api

data class Referral(
    val id: String = "",
    val inviter: PublicUser = PublicUser(),
    val invitee: PublicUser = PublicUser(),
    val status: String = "PENDING",
    val eligibleAt: String? = null,
    val reviewedAt: String? = null,
    val decisionReason: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
