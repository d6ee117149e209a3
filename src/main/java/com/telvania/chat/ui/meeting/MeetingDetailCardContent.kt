/*
 * Renders one meeting occurrence as a padded column with its time range, a status line and action
 * buttons that report back through callbacks. Manager-only controls appear only when manager is
 * true, and state.busy disables every button.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.ui.formatTime

@Composable
internal fun ColumnScope.MeetingDetailCardContent(
    occurrence: MeetingOccurrence,
    meeting: Meeting,
    state: MeetingDirectoryUiState,
    manager: Boolean,
    onOpenRoom: (String, String) -> Unit,
    onLock: (MeetingOccurrence, Boolean) -> Unit,
    onCancelOccurrence: (MeetingOccurrence, Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("${formatTime(occurrence.startsAt)} — ${formatTime(occurrence.endsAt)}", fontWeight = FontWeight.SemiBold)
        // The raw status gets optional suffixes: one when locked and one when originalStartsAt is
        // set. A locked, rescheduled occurrence therefore shows three segments.
        Text(
            "${occurrence.status}${if (occurrence.locked) " · 已锁定" else ""}${if (occurrence.originalStartsAt != null) " · 已改期" else ""}"
        )
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Joining needs a meeting that is not cancelled and an occurrence that is SCHEDULED
            // and unlocked. Locking blocks managers from joining too.
            Button(
                {
                    // The meeting id goes first and the occurrence id second. Both are Strings, so
                    // swapping them would still compile.
                    onOpenRoom(
                        meeting.id,
                        occurrence.id
                    )
                },
                enabled = !state.busy && meeting.cancelledAt == null && occurrence.status == "SCHEDULED" && !occurrence.locked
            ) { Text("开始 / 加入") }
            // The toggle sends the inverted flag, so a locked occurrence calls onLock(occurrence,
            // false).
            if (manager) OutlinedButton(
                { onLock(occurrence, !occurrence.locked) },
                enabled = !state.busy && occurrence.status == "SCHEDULED"
            ) { Text(if (occurrence.locked) "解锁" else "锁定") }
        }
        // A cancelled occurrence is deleted for good instead of cancelled again
        if (manager && occurrence.status != "COMPLETED") TextButton(onClick = { onCancelOccurrence(occurrence, occurrence.status == "CANCELLED") }, enabled = !state.busy) {
            // The flag passed to onCancelOccurrence is true exactly when this label reads as a
            // delete. COMPLETED occurrences get no button.
            Text(if (occurrence.status == "CANCELLED") "永久删除本次" else "取消本次会议")
        }
    }
}
