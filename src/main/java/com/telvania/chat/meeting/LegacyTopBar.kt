/*
 * Draws a top app bar whose title and back button read the current values of two Compose State
 * holders, so recomposition follows their changes. On a back click, the preflight preview is
 * stopped only while the meeting phase is IDLE, and then onBack runs in every case.
 */
package com.telvania.chat.meeting

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.ui.meeting.MeetingRoomViewModel

internal class LegacyTopBar(
          private val active : State<ActiveMeetingState>,
          private val selected : State<Pair<Meeting,MeetingOccurrence>?>,
          private val viewModel : MeetingRoomViewModel,
          private val onBack : () -> Unit,
) {
   @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
   @Composable
operator fun invoke() {
      TopAppBar(title = {
               Text(active.value.meeting?.title ?: selected.value?.first?.title ?: "会前检测")
            }, navigationIcon = {
               IconButton(onClick = {
                  if (active.value.phase == MeetingPhase.IDLE) viewModel.preflight.stopPreview()
                  onBack()
               }, content = {
                  Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
               })
            })
   }
}
