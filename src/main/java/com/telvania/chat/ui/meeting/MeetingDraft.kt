/*
 * Immutable value holding a meeting form's fields, with start time as a local string plus time
 * zone.
 */
package com.telvania.chat.ui.meeting

/**
 * Only participantIds, clearPassword and existingPassword have defaults; every other field must be
 * passed.
 */
data class MeetingDraft(
    val title: String,
    val durationMinutes: Int,
    val timeZone: String,
    val localStartAt: String,
    val rrule: String?,
    val password: String?,
    val waitingRoomEnabled: Boolean,
    val recordingPolicy: String,
    val participantIds: List<String> = emptyList(),
    val clearPassword: Boolean = false,
    val existingPassword: Boolean = false,
)
