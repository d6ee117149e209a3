/*
 * Invites the listed user IDs to a meeting under one shared role, PARTICIPANT by default.
 */
package com.telvania.chat.data.api

data class InviteMeetingParticipantsRequest(
    val userIds: List<String>,
    val role: String = "PARTICIPANT"
)
