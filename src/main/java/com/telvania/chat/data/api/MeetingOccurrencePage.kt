/*
 * Groups a list of occurrences with their range bounds and time zone; each field defaults to
 * empty.
 */
package com.telvania.chat.data.api

data class MeetingOccurrencePage(
    val items: List<MeetingOccurrence> = emptyList(),
    val rangeStart: String = "",
    val rangeEnd: String = "",
    val timeZone: String = "",
)
