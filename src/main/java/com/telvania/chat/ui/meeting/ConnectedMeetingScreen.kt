/*
 * Renders the connected meeting view in Compose. It shows a LazyColumn whose content comes from
 * MeetingRoomLazyListLambda, and, while the state has a playback, a dialog that plays the
 * recording URL in an embedded VideoView. The internal composables cover three more parts: remote
 * participant cards that attach LiveKit video tracks to TextureViewRenderer views, the participant
 * roster with lock and review actions, and the meeting's FlowRow buttons. Every view reads from
 * the ActiveMeetingState passed in, and user actions go to MeetingManager or MeetingRoomViewModel.
 * The only local state is holders for native views, kept so they can be stopped or released on
 * dispose.
 */
package com.telvania.chat.ui.meeting

import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.meeting.MeetingStateMachine
import com.telvania.chat.meeting.ActiveMeetingState
import com.telvania.chat.meeting.MeetingManager
import com.telvania.chat.meeting.MeetingMediaParticipant
import com.telvania.chat.meeting.MeetingRoomLazyListLambda
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

@Composable
fun ConnectedMeetingScreen(
    model: MeetingRoomViewModel,
    state: ActiveMeetingState,
    currentUserId: String?,
    modifier: Modifier = Modifier
) {
    val manager = model.manager
    val context = LocalContext.current
    // Collected with lifecycle awareness and passed to the list content, so recording controls
    // recompose when the local recording state changes.
    val recordingState by model.localRecording.state.collectAsStateWithLifecycle()
    // The list content receives this launcher. The callback forwards any result, including a
    // cancelled one, as result code and data to startLocalRecording.
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        model.startLocalRecording(result.resultCode, result.data)
    }
    LazyColumn(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = MeetingRoomLazyListLambda(
            state, manager, model::leave, currentUserId.orEmpty(), recordingState, projectionLauncher, context,
        ),
    )
    // The dialog exists only while state.playback is non-null. Dismissing it and pressing the
    // button both call closePlayback, and the dialog stays until a state without playback is
    // passed in.
    state.playback?.let { playback ->
        val videoView = remember(playback.downloadUrl) { mutableStateOf<VideoView?>(null) }
        AlertDialog(
            onDismissRequest = manager::closePlayback,
            title = { PlaybackDialogTitle() },
            text = {
                Column {
                    Text("签名地址有效期至 ${playback.expiresAt}；关闭后不保存地址或文件。", style = MaterialTheme.typography.bodySmall)
                    AndroidView(
                        factory = { context ->
                            VideoView(context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // Stored before playback starts, so onDispose can reach the view
                                // even if it never finishes preparing.
                                videoView.value = this
                                setVideoURI(Uri.parse(playback.downloadUrl))
                                // Playback begins by itself once the video is prepared; there is
                                // no play button.
                                setOnPreparedListener { start() }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = manager::closePlayback) { ClosePlaybackLabel() }
            }
        )
        // Keyed on the same URL as the holder. When playback turns null or the URL changes, this
        // effect disposes and stops the running VideoView.
        DisposableEffect(playback.downloadUrl) {
            onDispose { videoView.value?.stopPlayback() }
        }
    }
}

@Composable
internal fun RemoteParticipantCard(
    participant: MeetingMediaParticipant,
    manager: MeetingManager
) {
    Column {
        // The speaking suffix is appended only while participant.speaking is true.
        Text("${participant.name}${if (participant.speaking) " · 正在讲话" else ""}", fontWeight = FontWeight.SemiBold)
        val track = participant.videoTrack
        // A participant without a video track gets a fixed 120dp placeholder box instead of a
        // renderer.
        if (track != null) {
            VideoTrackView(track, manager, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        } else {
            Box(
                modifier = Modifier.fillMaxWidth().height(120.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) { Text("摄像头已关闭") }
        }
    }
}

@Composable
internal fun VideoTrackView(
    track: VideoTrack,
    manager: MeetingManager,
    modifier: Modifier
) {
    // key(track) restarts this group when the track instance changes. A new renderer is then
    // created and attached, instead of AndroidView keeping the one bound to the previous track.
    key(track) {
        val rendererState = remember(track) { mutableStateOf<TextureViewRenderer?>(null) }
        AndroidView(
            factory = { context ->
                TextureViewRenderer(context).also { renderer ->
                    rendererState.value = renderer
                    // The renderer is initialised through the manager before it is added to the
                    // track, so it is ready when frames arrive.
                    manager.initRenderer(renderer)
                    track.addRenderer(renderer)
                }
            },
            modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black)
        )
        // On dispose the renderer is detached from the track first and then released. The null
        // check covers a factory that never ran.
        DisposableEffect(track) {
            onDispose {
                rendererState.value?.let { renderer ->
                    track.removeRenderer(renderer)
                    renderer.release()
                }
            }
        }
    }
}

@Composable
internal fun ParticipantManagement(
    state: ActiveMeetingState,
    currentUserId: String?,
    manager: MeetingManager
) {
    // This result gates both the lock button and the per-participant review buttons.
    val manages = MeetingStateMachine.isManager(state.meeting, state.participants, currentUserId)
    Text("参会者（${state.participants.size}）", style = MaterialTheme.typography.titleMedium)
    if (manages) {
        // This only ever sends true; nothing in this view unlocks the meeting.
        TextButton(onClick = { manager.setLocked(true) }) {
            LockMeetingLabel()
        }
    }
    state.participants.forEach { participant ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the username when the display name is blank.
            Text("${participant.user.displayName.ifBlank { participant.user.username }} · ${participant.role} · ${participant.status}", Modifier.weight(1f))
            // Review buttons appear only for a managing user, and only next to participants who
            // are not HOST and whose status is WAITING or INVITED.
            if (manages && participant.role != "HOST" && participant.status in setOf("WAITING", "INVITED")) {
                TextButton(onClick = { manager.reviewParticipant(participant, "APPROVE") }) {
                    ApproveLabel()
                }
                TextButton(onClick = { manager.reviewParticipant(participant, "REJECT") }) {
                    RejectLabel()
                }
            }
        }
    }
}

/**
 * The meeting's buttons inside a FlowRow. Labels and icons read only from state. The toggles
 * change nothing here, so the buttons update only when the caller passes a new ActiveMeetingState.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun MeetingFlowRowItems(
    manager: MeetingManager,
    viewModel: MeetingRoomViewModel,
    state: ActiveMeetingState,
): @Composable FlowRowScope.() -> Unit = {
    FilledTonalButton(onClick = manager::toggleMicrophone) {
        // Icon and label both switch on state.muted, so they reflect the last state passed in, not
        // the click.
        Icon(
            if (state.muted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = null,
        )
        Text(if (state.muted) "取消静音" else "静音")
    }
    FilledTonalButton(onClick = manager::toggleCamera) {
        // The icon shows the action: VideocamOff while the camera is on, Videocam while it is off.
        Icon(
            if (state.cameraEnabled) Icons.Default.VideocamOff else Icons.Default.Videocam,
            contentDescription = null,
        )
        Text(if (state.cameraEnabled) "关闭摄像头" else "开启摄像头")
    }
    FilledTonalButton(onClick = manager::toggleSpeaker) {
        // The speaker icon is fixed; only the label follows state.speakerOn.
        Icon(Icons.Default.VolumeUp, contentDescription = null)
        Text(if (state.speakerOn) "关闭扬声器" else "开启扬声器")
    }
    Button(
        onClick = viewModel::leave,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        // Leaving goes through the view model, unlike the toggles, which call the manager
        // directly.
        Text("离开会议")
    }
}

/**
 * Each label composable renders one fixed Text.
 */
@Composable
private fun PlaybackDialogTitle() = Text("云录制回放")

@Composable
private fun ClosePlaybackLabel() = Text("关闭")

@Composable
private fun LockMeetingLabel() = Text("锁定会议")

@Composable
private fun ApproveLabel() = Text("批准")

@Composable
private fun RejectLabel() = Text("拒绝")
