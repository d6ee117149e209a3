/*
 * Result of applying to join a group: status defaults to PENDING, and the conversation id and
 * request may be null.
 */
package com.telvania.chat.data.api

data class GroupJoinApplyResponse(
    val status: String = "PENDING",
    val conversationId: String? = null,
    val request: GroupJoinRequest? = null,
)
