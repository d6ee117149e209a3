/*
 * Describes one meeting occurrence as plain values, with times kept as strings; every field has a
 * default, so a bare instance is SCHEDULED, unlocked and at revision 1.
 */
package com.telvania.chat.data.api

data class MeetingOccurrence(
    val id: String = "",
    val meetingId: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val originalStartsAt: String? = null,
    val timeZone: String = "",
    val status: String = "SCHEDULED",
    val locked: Boolean = false,
    val revision: Int = 1,
    val createdAt: String = "",
    val updatedAt: String = "",
)
