/*
 * Immutable screen state for a meeting directory: meeting and contact lists, a selected meeting
 * with its occurrences, a selected occurrence with its participants, plus keyword, user id and
 * status flags.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant

/**
 * Every field has a default, so MeetingDirectoryUiState() with no arguments is a valid empty
 * state.
 */
data class MeetingDirectoryUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val meetings: List<Meeting> = emptyList(),
    val contacts: List<Contact> = emptyList(),
    val selectedMeeting: Meeting? = null,
    val occurrences: List<MeetingOccurrence> = emptyList(),
    val selectedOccurrence: MeetingOccurrence? = null,
    val participants: List<MeetingParticipant> = emptyList(),
    val currentUserId: String? = null,
    val keyword: String = "",
    val error: String? = null,
    val notice: String? = null,
)
