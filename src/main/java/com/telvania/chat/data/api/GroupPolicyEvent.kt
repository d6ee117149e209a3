/*
 * Pairs a conversation id with its group policy; both fields have defaults, so it builds with no
 * arguments.
 */
package com.telvania.chat.data.api

data class GroupPolicyEvent(
    val conversationId: String = "",
    val policy: GroupPolicy = GroupPolicy()
)
