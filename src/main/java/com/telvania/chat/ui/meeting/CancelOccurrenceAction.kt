/*
 * Binds an occurrence to a callback, giving a no-argument action that cancels or restores it.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingOccurrence

internal class CancelOccurrenceAction(
    private val onCancelOccurrence: (MeetingOccurrence, Boolean) -> Unit,
    private val item: MeetingOccurrence
) : Function0<Unit> {
    override fun invoke() {
        // The flag is false only when status equals exactly CANCELLED, so cancelled items are
        // restored.
        onCancelOccurrence.invoke(item, (item.status == "CANCELLED").not())
    }
}
