/*
 * Draws one participant row for a lazy list slot from a list of untyped items, a manager flag, the
 * directory UI state and two callbacks. The manager flag and both callbacks pass straight to
 * ParticipantRow, along with the inverse of state.busy.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvania.chat.data.api.MeetingParticipant

private class MeetingDetailParticipantItem(
    private val items: List<Any?>,
    private val manager: Boolean,
    private val state: MeetingDirectoryUiState,
    private val onReview: (Any?, Any?) -> Unit,
    private val onRole: (Any?, Any?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not a
        // MeetingParticipant, so the list must hold only participants.
        val participant = items[index] as MeetingParticipant
        ParticipantRow(
            participant,
            manager,
            !state.busy,
            onReview,
            onRole
        )
    }
}
