/*
 * Maps a list index to a content type by applying contentType to the participant at that index; an
 * index outside items throws.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.meeting.MeetingMediaParticipant

class ParticipantItemsContentTypeSelector(
    private val contentType: (MeetingMediaParticipant) -> Any?,
    private val items: List<MeetingMediaParticipant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
