/*
 * Builds a lazy-list item lambda that lays meeting controls out in a wrapping FlowRow, leaving 8
 * dp gaps between items both across and down.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.MeetingManager

/**
 * FlowRow is marked experimental, so calling it needs this opt-in; its children come from
 * MeetingFlowRowItems built from the same manager, view model and state.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun connectedMeetingFlowRowContent(
    manager: MeetingManager,
    viewModel: MeetingRoomViewModel,
    state: ActiveMeetingState,
): @Composable LazyItemScope.() -> Unit = {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = MeetingFlowRowItems(manager, viewModel, state)
    )
}
