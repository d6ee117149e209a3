/*
 * Describes a meeting as the meetings API returns it from the list, create, fetch, update and
 * cancel calls.
 */
package com.telvania.chat.data.api

/**
 * Every property has a default, so Meeting() builds an empty value, as MeetingEvent does.
 */
data class Meeting(
    val id: String = "",
    val host: PublicUser = PublicUser(),
    val title: String = "",
    val durationMinutes: Int = 60,
    val timeZone: String = "",
    val localStartAt: String = "",
    val rrule: String? = null,
    val hasPassword: Boolean = false,
    val waitingRoomEnabled: Boolean = true,
    val recordingPolicy: String = "DISABLED",
    val revision: Int = 1,
    val cancelledAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
