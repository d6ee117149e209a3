/*
 * Records one claim: who made it, the amount in cents as a string, and when.
 */
package com.telvania.chat.data.api

data class RedPacketClaim(
    val id: String = "",
    val user: PublicUser = PublicUser(),
    val amountCents: String = "0",
    val createdAt: String = ""
)
