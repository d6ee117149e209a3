/*
 * Carries the result of a meeting join; every field has a default, so a bare instance is WAITING
 * with no grant token.
 */
package com.telvania.chat.data.api

data class MeetingJoinResponse(
    val status: String = "WAITING",
    val occurrenceId: String = "",
    val grantToken: String? = null,
    val recordingId: String? = null,
    val expiresAt: String? = null,
    val liveKitAvailable: Boolean = false,
)
