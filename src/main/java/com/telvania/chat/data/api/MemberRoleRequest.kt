/*
 * Wraps a single role string, which has no default, so every caller must supply it.
 */
package com.telvania.chat.data.api

data class MemberRoleRequest(
    val role: String,
)
