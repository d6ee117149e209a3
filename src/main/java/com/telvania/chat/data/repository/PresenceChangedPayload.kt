package com.telvania.chat.data.repository

/**
 * Presence update payload: {userId, online, lastSeenAt}.
 */
internal data class PresenceChangedPayload(
    val userId: String = "",
    val online: Boolean? = null,
    val lastSeenAt: String? = null,
)
