/*
 * Draws one meeting occurrence as a full-width clickable card. Tapping the card selects that
 * occurrence. The card body receives the meeting, the UI state, the manager flag and the lock,
 * cancel and open-room callbacks unchanged.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence

@Composable
private fun LazyItemScope.MeetingDetailOccurrenceItem(
    items: List<MeetingOccurrence>,
    i: Int,
    onSelectOccurrence: (MeetingOccurrence) -> Unit,
    state: MeetingDirectoryUiState,
    meeting: Meeting,
    isManager: Boolean,
    onCancelOccurrence: (MeetingOccurrence, Boolean) -> Unit,
    onLockOccurrence: (MeetingOccurrence, Boolean) -> Unit,
    onOpenOccurrenceRoom: (String, String) -> Unit,
) {
    // The index must be valid for items, or the list access throws.
    val occ = items[i]
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onSelectOccurrence, occ) { SelectOccurrenceAction(onSelectOccurrence, occ) }),
    ) {
        // All actions except selection are handed to the card content, and this item adds no logic
        // of its own.
        MeetingDetailCardContent(
            occurrence = occ,
            meeting = meeting,
            state = state,
            manager = isManager,
            onOpenRoom = onOpenOccurrenceRoom,
            onLock = onLockOccurrence,
            onCancelOccurrence = onCancelOccurrence,
        )
    }
}
