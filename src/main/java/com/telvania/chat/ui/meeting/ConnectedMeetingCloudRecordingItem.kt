/*
 * Builds a lazy-list item lambda that draws a divider and then the cloud recording section for the
 * given meeting state, current user and manager.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.MeetingManager

internal fun connectedMeetingCloudRecordingItem(
    state: ActiveMeetingState,
    userId: String,
    manager: MeetingManager,
): @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
    CloudRecordingSection(
        state = state,
        currentUserId = userId,
        manager = manager,
    )
}
