/*
 * Orders media participants by name alone; compareValues treats a null name as smaller than any
 * other.
 */
package com.telvania.chat.meeting

import kotlin.comparisons.compareValues

class MeetingManagerMediaComparator : Comparator<MeetingMediaParticipant> {
    override fun compare(
        left: MeetingMediaParticipant,
        right: MeetingMediaParticipant
    ): Int = when {
        else -> compareValues(left.name, right.name)
    }
}
