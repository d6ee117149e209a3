/*
 * Builds an indexed lazy-list item lambda that shows a remote participant card for the entry of
 * items at that index, using the shared manager.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.meeting.MeetingMediaParticipant

fun remoteParticipantItem(
    items: List<MeetingMediaParticipant>,
    manager: MeetingManager,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    RemoteParticipantCard(
        participant = items[index],
        manager = manager,
    )
}
