/*
 * Adds a divider and then the cloud-recording section to a lazy list item, passing the meeting
 * state, current user id and manager through unchanged.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.telvania.chat.ui.meeting.CloudRecordingSection

@Composable
internal fun LazyItemScope.ConnectedContentCloudRecording(
    state: ActiveMeetingState,
    userId: String,
    manager: MeetingManager
) {
    HorizontalDivider()
    CloudRecordingSection(
        state = state,
        currentUserId = userId,
        manager = manager
    )
}
