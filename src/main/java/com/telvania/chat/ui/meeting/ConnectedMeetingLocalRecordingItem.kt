/*
 * Builds a lazy-list item lambda showing a divider and a local recording card bound to the
 * observed recording state. Starting asks the system for a screen capture intent and hands it to
 * the supplied launcher, so the user's answer comes back through that launcher's callback.
 * Stopping forwards to the view model's requestStop.
 */
package com.telvania.chat.ui.meeting

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.telvania.chat.meeting.LocalRecordingState

internal fun connectedMeetingLocalRecordingItem(
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    viewModel: MeetingRoomViewModel,
    localRecordingDelegate: State<LocalRecordingState>,
): @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
    val localRecording by localRecordingDelegate
    val onStartLocalRecording = remember(projectionLauncher, context) {
        {
            // The !! throws if the service lookup returns null, so start fails loudly rather than
            // silently doing nothing.
            val manager = context.getSystemService(MediaProjectionManager::class.java)!!
            val intent = manager.createScreenCaptureIntent()
            projectionLauncher.launch(intent)
        }
    }
    LocalRecordingCard(
        state = localRecording,
        start = onStartLocalRecording,
        stop = viewModel.localRecording::requestStop,
    )
}
