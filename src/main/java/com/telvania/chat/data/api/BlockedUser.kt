/*
 * Pairs a blocked user's public profile with a creation timestamp string, both defaulting to empty
 * values.
 */
package com.telvania.chat.data.api

data class BlockedUser(
    val user: PublicUser = PublicUser(),
    val createdAt: String = ""
)
