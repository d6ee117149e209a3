/*
 * Pairs one red packet with its claims, both defaulting so an argument-free build works.
 */
package com.telvania.chat.data.api

data class RedPacketDetails(
    val redPacket: RedPacket = RedPacket(),
    val claims: List<RedPacketClaim> = emptyList()
)
