/*
 * Pairs a message with its score, interaction count and rank; every field has a default, so it
 * builds with no arguments.
 */
package com.telvania.chat.data.api

data class MessageHotspot(
    val message: Message = Message(),
    val score: Double = 0.0,
    val interactionCount: Long = 0,
    val rank: Int = 0,
)
