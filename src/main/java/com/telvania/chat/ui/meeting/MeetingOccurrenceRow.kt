/*
 * Draws one meeting occurrence as a tappable card, and one contact as a checkbox row for building
 * an invite list. The occurrence card shows its time span and a status line, then a row of buttons
 * chosen by role: a join button for everyone, lock and cancel toggles for managers, and accept or
 * decline for other users while the occurrence is SCHEDULED. The invite row never keeps state of
 * its own. It hands a new id set to onInvited and relies on the caller to pass that set back as
 * invited.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.ui.formatTime

/**
 * One occurrence of the meeting. Tapping the card selects it. Managers lock or unlock it and cancel
 * or restore it; everyone else accepts or declines the invitation of this occurrence.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MeetingOccurrenceRow(
    occurrence: MeetingOccurrence,
    manager: Boolean,
    meeting: Meeting,
    onOpenRoom: (String, String) -> Unit,
    onSelect: () -> Unit,
    onJoinAction: (Boolean) -> Unit,
    onToggleOccurrence: (Boolean) -> Unit,
    onLock: (Boolean) -> Unit,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("${formatTime(occurrence.startsAt)} — ${formatTime(occurrence.endsAt)}", fontWeight = FontWeight.SemiBold)
            // The status line appends one marker when the occurrence is locked and another when
            // originalStartsAt is set, so a locked, moved occurrence shows its status followed by
            // both markers.
            Text("${occurrence.status}${if (occurrence.locked) " · 已锁定" else ""}${if (occurrence.originalStartsAt != null) " · 已改期" else ""}")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // The remember keys rebuild the OpenRoomAction only when the callback, meeting or
                // occurrence changes. Joining needs an uncancelled meeting and an unlocked
                // occurrence in status SCHEDULED.
                Button(
                    onClick = remember(onOpenRoom, meeting, occurrence) { OpenRoomAction(onOpenRoom, meeting, occurrence) },
                    enabled = meeting.cancelledAt == null && occurrence.status == "SCHEDULED" && !occurrence.locked,
                ) { Text("开始 / 加入") }
                if (manager) {
                    // The lambda drops its first argument and forwards only the lock flag. Locking
                    // works only on SCHEDULED occurrences, while the cancel toggle below has no
                    // enabled check.
                    OutlinedButton(
                        onClick = ToggleLockAction({ _, locked -> onLock(locked) }, occurrence),
                        enabled = occurrence.status == "SCHEDULED",
                    ) { LockToggleContent(occurrence).invoke(this) }
                    TextButton(onClick = CancelOccurrenceAction({ _, cancelled -> onToggleOccurrence(cancelled) }, occurrence)) {
                        OccurrenceToggleLabel(occurrence).invoke(this)
                    }
                } else if (occurrence.status == "SCHEDULED") {
                    // true accepts and false declines. Non-managers see no reply buttons for
                    // occurrences in any other status.
                    TextButton(onClick = { onJoinAction(true) }) { Text("接受邀请") }
                    TextButton(onClick = { onJoinAction(false) }) { Text("拒绝邀请") }
                }
            }
        }
    }
}

/** A contact that can be picked for the invitation; the row and its box toggle the same id. */
@Composable
internal fun InviteContactRow(
    contact: Contact,
    invited: Set<String>,
    onInvited: (Set<String>) -> Unit,
) {
    val id = contact.user.id
    // Set arithmetic keeps the list free of duplicates: with invited {a}, checking b gives {a, b}
    // and unchecking a gives {b}.
    val toggle = { checked: Boolean -> onInvited(if (checked) invited + id else invited - id) }
    Row(
        Modifier.fillMaxWidth().clickable { toggle(id !in invited) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row click above passes the opposite of current membership, so tapping the row and
        // tapping the box flip the same id.
        Checkbox(checked = id in invited, onCheckedChange = toggle)
        Text(contact.user.displayName.ifBlank { contact.user.username })
    }
}
