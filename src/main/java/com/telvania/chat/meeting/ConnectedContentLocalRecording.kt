/*
 * Shows the local screen-recording card inside a lazy list item and wires up its start and stop
 * actions. Start goes through the platform's screen-capture consent screen using the supplied
 * launcher. Stop sends a stop action to ScreenRecordingService. The card's displayed state comes
 * entirely from the caller.
 */
package com.telvania.chat.meeting

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.telvania.chat.ui.meeting.LocalRecordingCard

@Composable
internal fun LazyItemScope.ConnectedContentLocalRecording(
    localRecording: LocalRecordingState,
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    HorizontalDivider()
    // The !! throws if getSystemService returns no MediaProjectionManager.
    LocalRecordingCard(
        state = localRecording,
        start = {
            // Ask for screen-capture permission; the result is handled by projectionLauncher
            projectionLauncher.launch(
                context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
            )
        },
        // The recording service stops the capture and saves the file.
        stop = {
            context.startService(Intent(context, ScreenRecordingService::class.java).setAction(ScreenRecordingService.ACTION_STOP))
        }
    )
}
