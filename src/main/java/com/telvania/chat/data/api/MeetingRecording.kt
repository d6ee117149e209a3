/*
 * Describes one recording of a meeting occurrence: who requested it, its status (REQUESTED by
 * default) and its timestamps as strings; failureReason and the start and end times stay null
 * unless set.
 */
package com.telvania.chat.data.api

data class MeetingRecording(
    val id: String = "",
    val meetingId: String = "",
    val occurrenceId: String = "",
    val requestedBy: PublicUser = PublicUser(),
    val status: String = "REQUESTED",
    val failureReason: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
)
