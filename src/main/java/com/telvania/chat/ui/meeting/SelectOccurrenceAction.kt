/*
 * Binds one occurrence to the selection callback, producing a no-argument action.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingOccurrence

internal class SelectOccurrenceAction(
    private val onSelectOccurrence: (MeetingOccurrence) -> Unit,
    private val item: MeetingOccurrence
) : Function0<Unit> {
    override fun invoke() {
        onSelectOccurrence.invoke(item)
    }
}
