/*
 * Adapts the screen's state, meeting, occurrence and callbacks into a receiver function on
 * LazyListScope that builds the list. Each invocation hands everything to meetingsScreenContent
 * along with the scope it was called on. The list content is therefore built from the values
 * captured when this object was constructed.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence

// Lazy list content that captures the screen's state and callbacks.
internal class MeetingsScreenLambda3(
    private val state: MeetingDirectoryUiState,
    private val occurrence: MeetingOccurrence,
    private val flag: Boolean,
    private val meeting: Meeting,
    private val onSelectOccurrence: (MeetingOccurrence) -> Unit,
    private val onOpenRoom: (meetingId: String, occurrenceId: String) -> Unit,
    private val onLock: (MeetingOccurrence, Boolean) -> Unit,
    private val onCancelOccurrence: (MeetingOccurrence, Boolean) -> Unit,
    private val onEdit: (Any?, Any?) -> Unit,
    private val onDelete: (Any?, Any?) -> Unit,
    private val showLockDialog: MutableState<Boolean>,
    private val showCancelDialog: MutableState<Boolean>,
    private val onAction: (Any?, Any?) -> Unit,
    private val onCancelSeries: () -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The arguments are positional, so their order must match meetingsScreenContent's
        // parameters. The scope goes last, and the dialog MutableStates are passed as holders
        // rather than as their current values.
        meetingsScreenContent(
            state,
            occurrence,
            flag,
            meeting,
            onSelectOccurrence,
            onOpenRoom,
            onLock,
            onCancelOccurrence,
            onEdit,
            onDelete,
            showLockDialog,
            showCancelDialog,
            onAction,
            onCancelSeries,
            scope
        )
    }
}
