/*
 * Shows three filter chips that set the draft meeting's recurrence rule to none, daily or weekly.
 * Each chip compares draftState.value.rrule with its own value to decide whether it looks
 * selected. A click copies the draft with that value, so the chips recompose and the new choice
 * appears selected.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
internal class MeetingEditorRecurrenceChips(
    private val draftState: MutableState<MeetingDraft>
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        with(scope) {
            // A null rrule means no recurrence, and clicking this chip clears any rule already
            // set.
            FilterChip(
                selected = draftState.value.rrule == null,
                onClick = { draftState.value = draftState.value.copy(rrule = null) },
                label = { Text(OmaAppStrings.MEETING_RECURRENCE_NONE) }
            )
            // The match is exact string equality, so a rule set elsewhere such as
            // "RRULE:FREQ=WEEKLY;BYDAY=MO" leaves all three chips unselected.
            FilterChip(
                selected = draftState.value.rrule == "RRULE:FREQ=DAILY",
                onClick = { draftState.value = draftState.value.copy(rrule = "RRULE:FREQ=DAILY") },
                label = { Text(OmaAppStrings.MEETING_RECURRENCE_DAILY) }
            )
            FilterChip(
                selected = draftState.value.rrule == "RRULE:FREQ=WEEKLY",
                onClick = { draftState.value = draftState.value.copy(rrule = "RRULE:FREQ=WEEKLY") },
                label = { Text(OmaAppStrings.MEETING_RECURRENCE_WEEKLY) }
            )
        }
    }
}
