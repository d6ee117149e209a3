/*
 * Wraps a single occurrence, which defaults to an empty MeetingOccurrence when none is given.
 */
package com.telvania.chat.data.api

data class MeetingOccurrenceEvent(
    val occurrence: MeetingOccurrence = MeetingOccurrence(),
)
