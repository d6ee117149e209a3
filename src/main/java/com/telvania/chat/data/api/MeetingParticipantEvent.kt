/*
 * Wraps a single MeetingParticipant, which defaults to an empty participant when none is given.
 */
package com.telvania.chat.data.api

data class MeetingParticipantEvent(
    val participant: MeetingParticipant = MeetingParticipant(),
)
