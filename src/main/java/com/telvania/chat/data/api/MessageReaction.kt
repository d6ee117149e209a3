/*
 * Groups user ids under one emoji; built with no arguments, it lists no users.
 */
package com.telvania.chat.data.api

data class MessageReaction(
    val emoji: String = "",
    val userIds: List<String> = emptyList(),
)
