/*
 * Changes to one meeting occurrence, where every change is optional but revision must be given.
 */
package com.telvania.chat.data.api

data class UpdateMeetingOccurrenceRequest(
    val startsAt: String? = null,
    val endsAt: String? = null,
    val cancelled: Boolean? = null,
    val locked: Boolean? = null,
    val revision: Int,
)
