/*
 * Maps a list index to the key of the participant at that index; an index outside items throws.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.meeting.MeetingMediaParticipant

class ParticipantItemsKeySelector(
    private val key: (MeetingMediaParticipant) -> Any,
    private val items: List<MeetingMediaParticipant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
