/*
 * Describes one request to join a group conversation; status defaults to PENDING and respondedAt
 * to null.
 */
package com.telvania.chat.data.api

data class GroupJoinRequest(
    val id: String = "",
    val conversationId: String = "",
    val requester: PublicUser = PublicUser(),
    val status: String = "PENDING",
    val createdAt: String = "",
    val respondedAt: String? = null
)
