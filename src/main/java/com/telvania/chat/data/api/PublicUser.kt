/*
 * Public profile of a user, with a derived ID for display.
 */
package com.telvania.chat.data.api

data class PublicUser(
    val id: String = "",
    val username: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val bio: String? = null,
    val lastSeenAt: String? = null,
    val online: Boolean? = null,
    val verificationType: String? = null,
    val verifiedEnterpriseName: String? = null,
    val publicId: String = "",
) {
    /**
     * Uses publicId unless it is blank, e.g. "  ", then falls back to username.
     */
    val displayUserId: String
        get() = publicId.ifBlank { username }
}
