package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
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
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.MeetingManager

/**
 * FlowRow is an experimental layout API, so this opt-in is needed for it to compile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConnectedMeetingScreen(
    state: ActiveMeetingState,
    manager: MeetingManager,
    viewModel: MeetingRoomViewModel,
) {
    LazyColumn {
        item {
            Text(if (state.speakerOn) "扬声器已开启" else "扬声器已关闭")
            // No RTT sample yet while the connection stats are still being collected
            val rtt = state.rttMs?.let { "%.0f ms".format(it) } ?: "真实连接统计中"
            // %.0f rounds to whole milliseconds, so 42.6 shows as "43 ms".
            Text("LiveKit RTT：$rtt")
        }

        item {
            FlowRow {
                // Labels and icons read only from state. The toggles change nothing here, so the
                // buttons update only when the caller passes a new ActiveMeetingState.
                FilledTonalButton(onClick = manager::toggleMicrophone) {
                    // contentDescription is null because the button's Text already gives the
                    // label.
                    Icon(
                        if (state.muted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = null,
                    )
                    Text(if (state.muted) "取消静音" else "静音")
                }
                FilledTonalButton(onClick = manager::toggleCamera) {
                    // This icon shows what tapping will do, while the mic icon shows the current
                    // state.
                    Icon(
                        if (state.cameraEnabled) Icons.Default.VideocamOff else Icons.Default.Videocam,
                        contentDescription = null,
                    )
                    Text(if (state.cameraEnabled) "关闭摄像头" else "开启摄像头")
                }
                FilledTonalButton(onClick = manager::toggleSpeaker) {
                    Icon(Icons.Default.VolumeUp, contentDescription = null)
                    Text(if (state.speakerOn) "关闭扬声器" else "开启扬声器")
                }
                Button(
                    onClick = viewModel::leave,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text("离开会议")
                }
            }
        }
    }
}
