/*
 * Binds an occurrence to the lock callback as an action that requests the opposite lock state.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.data.api.MeetingOccurrence

internal class ToggleLockAction(
    private val onLock: (MeetingOccurrence, Boolean) -> Unit,
    private val item: MeetingOccurrence
) : Function0<Unit> {
    override fun invoke() {
        onLock.invoke(item, item.locked.not())
    }
}
