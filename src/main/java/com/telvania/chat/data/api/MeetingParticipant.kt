/*
 * Describes one user's place in a meeting occurrence: their role, their status (INVITED by
 * default), who invited or reviewed them, and timestamps kept as strings.
 */
package com.telvania.chat.data.api

data class MeetingParticipant(
    val id: String = "",
    val occurrenceId: String = "",
    val user: PublicUser = PublicUser(),
    val invitedBy: PublicUser? = null,
    val reviewedBy: PublicUser? = null,
    val role: String = "PARTICIPANT",
    val status: String = "INVITED",
    val respondedAt: String? = null,
    val joinedAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
)
