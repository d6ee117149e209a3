/*
 * Wraps exactly one red packet, which defaults to an empty RedPacket().
 */
package com.telvania.chat.data.api

data class RedPacketEvent(
    val redPacket: RedPacket = RedPacket()
)
