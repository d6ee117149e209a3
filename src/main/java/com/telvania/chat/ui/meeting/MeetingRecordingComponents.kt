/*
 * Renders two Compose panels for a meeting: cloud recording controls and a card for on-device
 * screen recording. The cloud section holds no state of its own. It works out the in-progress
 * recording, the manager rights and the consent gate from the ActiveMeetingState it receives, and
 * passes each click to a MeetingManager call. Every cloud button is disabled while state.busy is
 * true. The local card only shows LocalRecordingState, calls the start or stop lambda, and formats
 * sizes with formatMeetingBytes.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.LocalRecordingState
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.meeting.MeetingStateMachine

@Composable
fun CloudRecordingSection(
    state: ActiveMeetingState,
    currentUserId: String?,
    manager: MeetingManager,
) {
    // Every request, start and stop control below is shown only when this is true; consent buttons
    // do not depend on it.
    val canManage = MeetingStateMachine.isManager(state.meeting, state.participants, currentUserId)
    // The first recording in REQUESTED, ACTIVE or COMPLETING counts as in progress, and it is null
    // when none matches; if two match, only the earlier one can be started.
    val activeRecording = state.recordings.firstOrNull {
        it.status in setOf("REQUESTED", "ACTIVE", "COMPLETING")
    }
    // Starting needs two things: the in-progress recording must still be REQUESTED, and the
    // consent check must pass for that recording's id.
    val canStart = activeRecording?.status == "REQUESTED" &&
        MeetingStateMachine.allParticipantsConsented(
            state.participants,
            state.consents,
            activeRecording?.id,
        )
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("云录制", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text("云录制由 LiveKit Egress 和私有对象存储执行；所有已批准成员明确同意后才能开始。")
        // A null meeting gives a null policy, which is not "DISABLED", so the request button can
        // still appear.
        if (canManage && activeRecording == null && state.meeting?.recordingPolicy != "DISABLED") {
            Button(
                onClick = manager::requestCloudRecording,
                enabled = !state.busy,
            ) { Text("申请云录制") }
        }
        state.recordings.forEach { recording ->
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("${recording.status} · ${recording.id.take(8)}", fontWeight = FontWeight.SemiBold)
                recording.failureReason?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Each REQUESTED card shows the button, but only the one matching activeRecording
                // can be enabled.
                if (canManage && recording.status == "REQUESTED") {
                    Button(
                        onClick = { manager.startCloudRecording(recording.id) },
                        enabled = canStart && activeRecording?.id == recording.id && !state.busy,
                    ) { Text("所有人同意后开始") }
                }
                // A REQUESTED recording gets a cancel label and an ACTIVE one gets a stop label,
                // both through the same stop call; COMPLETING gets neither.
                if (canManage && recording.status in setOf("REQUESTED", "ACTIVE")) {
                    OutlinedButton(
                        onClick = { manager.stopCloudRecording(recording.id) },
                        enabled = !state.busy,
                    ) { Text(if (recording.status == "REQUESTED") "取消申请" else "停止云录制") }
                }
                if (recording.status == "COMPLETE") {
                    OutlinedButton(
                        onClick = { manager.openPlayback(recording.id) },
                        enabled = !state.busy,
                    ) { Text("获取 10 分钟播放链接") }
                }
            } }
        }
        activeRecording?.let { recording ->
            val ownConsent = state.consents.firstOrNull { it.user.id == currentUserId }
            // joinToString uses its default ", " separator; with no consents the result is empty,
            // so the next line falls back to the loading text.
            val names = state.consents.joinToString {
                "${it.user.displayName.ifBlank { it.user.username }}=${it.status}"
            }
            Text("同意状态：${names.ifBlank { "读取中" }}")
            // A missing own consent gives a null status, which also differs from "GRANTED", so the
            // buttons appear; they are hidden once the recording is COMPLETING.
            if (ownConsent?.status != "GRANTED" &&
                recording.status in setOf("REQUESTED", "ACTIVE")
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { manager.setRecordingConsent(recording.id, true) },
                        enabled = !state.busy,
                    ) { Text("同意录制") }
                    OutlinedButton(
                        onClick = { manager.setRecordingConsent(recording.id, false) },
                        enabled = !state.busy,
                    ) { Text("不同意") }
                }
            }
        }
    }
}

@Composable
fun LocalRecordingCard(
    state: LocalRecordingState,
    start: () -> Unit,
    stop: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("本机屏幕录制", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            "每次都必须重新完成系统授权。仅保存屏幕视频到 filesDir/recordings，不上传；受保护画面由系统遮挡，内部音频不会被采集。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("状态：${state.phase} · 文件 ${formatMeetingBytes(state.sizeBytes)} · 剩余 ${formatMeetingBytes(state.remainingBytes)}")
        state.fileName?.let { Text(it) }
        // The active flag alone picks which single button is shown.
        if (state.active) {
            Button(onClick = stop) { Text("停止本机录制") }
        } else {
            OutlinedButton(onClick = start) { Text("开始本机录制") }
        }
        Text("可在“存储管理 → 本地录制”逐项确认删除。")
    }
}

/** A byte count in the largest binary unit that keeps it at 1 or more, with one decimal: "12.5 MiB". */
private fun formatMeetingBytes(bytes: Long): String {
    val units = listOf("B", "KiB", "MiB", "GiB", "TiB")
    var value = bytes.coerceAtLeast(0).toDouble()
    var unit = 0
    // The loop stops at TiB, so larger counts stay in TiB; for example, 1536 divides once to 1.5
    // and returns "1.5 KiB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Values under 1024 keep unit 0 and print the raw count with no decimal, for example "1023 B".
    return if (unit == 0) "$bytes B" else "%.1f %s".format(value, units[unit])
}
