/*
 * Renders one cloud recording as a card whose buttons depend on the recording's status and on
 * whether the user may manage it. The header shows the status and a short id, and a failure reason
 * appears in the error colour when present. Each button passes the recording's id to
 * MeetingManager. With canManage, REQUESTED offers start and cancel and ACTIVE offers stop, while
 * COMPLETE offers playback to anyone. Every button is disabled while state.busy is set.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.MeetingRecording

internal class CloudRecordingCard(
    private val recording: MeetingRecording,
    private val canManage: Boolean,
    private val manager: MeetingManager,
    private val canStart: Boolean,
    private val active: MeetingRecording?,
    private val state: ActiveMeetingState,
) {

    @Composable
    fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // take(8) keeps at most the first eight characters, so a 36-character id shows as
            // eight and a shorter id shows whole.
            Text(text = "${recording.status} · ${recording.id.take(8)}", fontWeight = FontWeight.SemiBold)
            recording.failureReason?.let { message ->
                Text(text = message, color = MaterialTheme.colorScheme.error)
            }
            // A null active makes the id comparison false, so the start button then stays
            // disabled.
            if (canManage && recording.status == "REQUESTED") {
                // Only the currently active recording can be started.
                Button(onClick = remember(manager, recording) {
                    { manager.startCloudRecording(recording.id) }
                }, enabled = canStart && active?.id == recording.id && !state.busy) {
                    Text(text = "开始云录制")
                }
            }
            // For REQUESTED this button withdraws the request and for ACTIVE it stops the
            // recording; both cases go through stopCloudRecording.
            if (canManage && setOf("REQUESTED", "ACTIVE").contains(recording.status)) {
                // remember keyed on manager and recording keeps one click lambda across
                // recompositions and builds a new one only when either changes.
                OutlinedButton(onClick = remember(manager, recording) {
                    { manager.stopCloudRecording(recording.id) }
                }, enabled = !state.busy) {
                    Text(text = if (recording.status == "REQUESTED") "取消申请" else "停止云录制")
                }
            }
            if (recording.status == "COMPLETE") {
                OutlinedButton(onClick = remember(manager, recording) {
                    { manager.openPlayback(recording.id) }
                }, enabled = !state.busy) {
                    Text(text = "查看回放")
                }
            }
        }
    }
}
