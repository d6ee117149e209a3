/*
 * Places a divider above the participant-management section inside a lazy list item, forwarding
 * the meeting state, current user id and manager unchanged.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.telvania.chat.ui.meeting.ParticipantManagement

@Composable
internal fun LazyItemScope.ConnectedContentParticipants(
    state: ActiveMeetingState,
    userId: String,
    manager: MeetingManager
) {
    HorizontalDivider()
    ParticipantManagement(
        state = state,
        currentUserId = userId,
        manager = manager
    )
}
