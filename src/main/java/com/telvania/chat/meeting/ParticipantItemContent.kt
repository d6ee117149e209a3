/*
 * Lazy-list item content: for each index it draws a RemoteParticipantCard from items[index],
 * passing every card the same manager.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvania.chat.ui.meeting.RemoteParticipantCard

internal class ParticipantItemContent(
                  private val items: List<MeetingMediaParticipant>,
                  private val manager: MeetingManager,
) {
   @Composable
operator fun invoke(scope: LazyItemScope,
                  index: Int) {
      // The index must lie within items, or the lookup throws.
      RemoteParticipantCard(participant = items[index], manager = manager)
   }
}
