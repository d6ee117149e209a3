package com.telvania.chat.data.api

/**
 * Request body carrying a mute end time that may be null.
 */
data class MuteMemberRequest(
    val mutedUntil: String?,
)
