/*
 * Holds a meeting token with its LiveKit URL, room name and expiry, all strings defaulting to
 * empty.
 */
package com.telvania.chat.data.api

data class MeetingTokenResponse(
    val token: String = "",
    val liveKitUrl: String = "",
    val roomName: String = "",
    val expiresAt: String = "",
)
