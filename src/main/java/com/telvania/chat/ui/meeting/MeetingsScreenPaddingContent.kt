/*
 * Renders the body of the meetings screen inside the given padding. It shows a loading spinner,
 * then either the meeting list or the detail view for the selected meeting, depending on
 * state.selectedMeeting. The detail callbacks forward straight to the view model. Cancelling only
 * sets the shared cancelOpenDelegate flag to true, so whoever owns that state decides what happens
 * next.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MeetingsScreenPaddingContent(
    padding: PaddingValues,
    state: MeetingDirectoryUiState,
    viewModel: MeetingDirectoryViewModel,
    onOpenRoom: (String, String?) -> Unit,
    cancelOpenDelegate: MutableState<Boolean>,
) {
    // The spinner is drawn in addition to the list or the detail view, not instead of them, so
    // both can be visible while loading is true.
    if (state.loading) {
        CircularProgressIndicator(Modifier.padding(padding).padding(20.dp))
    }
    // Reading the value into a local lets Kotlin smart-cast it to non-null in the else branch.
    val selected = state.selectedMeeting
    if (selected == null) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "语音视频会议",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The empty-state card is shown only after loading finishes. During the first fetch an
            // empty list shows just the spinner and the header, not the "no meetings" text.
            if (state.meetings.isEmpty() && !state.loading) {
                item {
                    Card(shape = RoundedCornerShape(22.dp)) {
                        Text(
                            "暂无会议。点击新建会议，设置必要人员后开始。",
                            modifier = Modifier.padding(18.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // Keying rows by meeting id lets Compose keep each row's state when the list changes
            // order. Two meetings with the same id would make LazyColumn fail on the duplicate
            // key.
            items(state.meetings, key = { it.id }) { meeting ->
                MeetingItem(meeting, viewModel)
            }
        }
    } else {
        // onCancelMeeting does not call the view model directly. It only raises the flag held by
        // the caller.
        MeetingDetail(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            state = state,
            meeting = selected,
            onOpenRoom = onOpenRoom,
            onSelectMeeting = viewModel::selectMeeting,
            onApplyWhiteboard = viewModel::applyLatestLiveKitWhiteboard,
            onToggleWhiteboard = viewModel::toggleLiveKitWhiteboard,
            onToggleWhiteboardStrokes = viewModel::toggleLiveKitWhiteboardStrokes,
            onReviewParticipant = viewModel::reviewParticipant,
            onSetParticipantRole = viewModel::setParticipantRole,
            onCancelMeeting = { cancelOpenDelegate.value = true },
        )
    }
}
