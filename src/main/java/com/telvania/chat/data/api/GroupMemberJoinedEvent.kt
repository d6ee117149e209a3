/*
 * Reports a user joining a group conversation; only eventId may be null.
 */
package com.telvania.chat.data.api

data class GroupMemberJoinedEvent(
    val conversationId: String = "",
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val eventId: String? = null
)
