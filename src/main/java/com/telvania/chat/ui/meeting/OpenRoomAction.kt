/*
 * Binds a meeting and an occurrence to the room-opening callback as a no-argument action.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence

internal class OpenRoomAction(
    private val onOpenRoom: (meetingId: String, occurrenceId: String) -> Unit,
    private val meeting: Meeting,
    private val item: MeetingOccurrence
) : Function0<Unit> {
    override fun invoke() {
        // The meeting id goes first and the occurrence id second.
        onOpenRoom.invoke(meeting.id, item.id)
    }
}
