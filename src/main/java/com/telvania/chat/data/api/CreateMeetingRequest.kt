/*
 * Sets a meeting by local start, time zone and duration; by default the waiting room is on,
 * recording is disabled and nobody is added.
 */
package com.telvania.chat.data.api

data class CreateMeetingRequest(
    val title: String,
    val durationMinutes: Int,
    val timeZone: String,
    val localStartAt: String,
    val rrule: String? = null,
    val password: String? = null,
    val waitingRoomEnabled: Boolean = true,
    val recordingPolicy: String = "DISABLED",
    val participantIds: List<String> = emptyList(),
)
