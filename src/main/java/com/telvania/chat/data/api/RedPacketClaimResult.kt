/*
 * Pairs a red packet with its list of claims and a single claim, all with default values.
 */
package com.telvania.chat.data.api

data class RedPacketClaimResult(
    val redPacket: RedPacket = RedPacket(),
    val claims: List<RedPacketClaim> = emptyList(),
    val claim: RedPacketClaim = RedPacketClaim()
)
