/*
 * Lays out the meeting's four action buttons in a wrapping row inside a lazy list item. The
 * microphone, camera and speaker buttons send clicks to the meeting manager and take their labels
 * or icons from the ActiveMeetingState passed in, so they redraw whenever a new state arrives. The
 * leave button only calls the supplied callback.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.ConnectedContentControls(
    manager: MeetingManager,
    leave: () -> Unit,
    state: ActiveMeetingState
) {
    // FlowRow moves buttons onto extra lines when the width runs out, with 8 dp gaps both between
    // buttons and between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // MicrophoneToggle is created on each recomposition to supply the handler.
        FilledTonalButton(onClick = MicrophoneToggle(manager)) {
            // The label content is invoked with the button's content scope as receiver, so it lays
            // out inside the button like the icon and text of the other buttons.
            MicrophoneLabel(state).invoke(this)
        }
        FilledTonalButton(onClick = manager::toggleCamera) {
            // The icon shows what a tap will do: the off icon while the camera is enabled, the on
            // icon while it is disabled.
            Icon(
                if (state.cameraEnabled) Icons.Default.VideocamOff else Icons.Default.Videocam,
                contentDescription = null
            )
            Text(if (state.cameraEnabled) "关闭摄像头" else "开启摄像头")
        }
        FilledTonalButton(onClick = manager::toggleSpeaker) {
            Icon(Icons.Default.VolumeUp, contentDescription = null)
            Text(if (state.speakerOn) "关闭扬声器" else "开启扬声器")
        }
        // The error colour marks the leave button as destructive. Leaving is handled entirely by
        // the caller's callback.
        Button(
            onClick = leave,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("离开会议")
        }
    }
}
