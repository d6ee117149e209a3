package com.telvania.chat.ui

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.User
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * An ISO-8601 instant from the server in local time: "HH:mm" today, "MM-dd HH:mm" this year,
 * "yyyy-MM-dd HH:mm" before. A blank value gives "", and a value that does not parse is shown as
 * it is.
 */
fun formatTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    val instant = runCatching { Instant.parse(value) }.getOrNull() ?: return value
    val zone = ZoneId.systemDefault()
    val time = instant.atZone(zone)
    val today = LocalDate.now(zone)
    val pattern = when {
        time.toLocalDate() == today -> "HH:mm"
        time.year == today.year -> "MM-dd HH:mm"
        else -> "yyyy-MM-dd HH:mm"
    }
    return time.format(DateTimeFormatter.ofPattern(pattern))
}

/**
 * A group's title (or "群聊"); for a direct chat the other member's display name or username,
 * falling back to the conversation's own title.
 */
fun conversationTitle(conversation: Conversation, me: User?): String {
    if (conversation.type != "DIRECT") return conversation.title?.takeIf { it.isNotBlank() } ?: "群聊"
    val peer = conversation.members.firstOrNull { it.user.id != me?.id }?.user
    return peer?.displayName?.takeIf { it.isNotBlank() } ?: peer?.username?.takeIf { it.isNotBlank() }
        ?: conversation.title?.takeIf { it.isNotBlank() } ?: "聊天"
}
