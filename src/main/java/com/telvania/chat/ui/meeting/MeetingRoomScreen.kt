package com.telvania.chat.ui.meeting

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.meeting.LegacyTopBar
import com.telvania.chat.meeting.MeetingPhase
import com.telvania.chat.meeting.WaitingRoomItem

/**
 * The meeting room. Before a meeting it shows the preflight checks and the join; while the server
 * holds the join, the waiting room or the recording-consent gate; then the connection, the meeting
 * itself and its end. The route's meetingId and occurrenceId pick the occurrence to join; without
 * them the screen shows the meeting in progress.
 */
@Composable
fun MeetingRoomScreen(
    onBack: () -> Unit,
    viewModel: MeetingRoomViewModel = hiltViewModel(),
) {
    val active = viewModel.active.collectAsStateWithLifecycle()
    val selected = viewModel.selected.collectAsStateWithLifecycle()
    val preflight = viewModel.preflight.state.collectAsStateWithLifecycle()
    val currentUserId by viewModel.currentUserId.collectAsStateWithLifecycle()
    val loadError by viewModel.loadError.collectAsStateWithLifecycle()
    val cameraWanted = rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        (context as? Activity)?.let { viewModel.preflight.onPermissionResult(it, result.keys.toTypedArray(), result) }
    }
    LaunchedEffect(Unit) { viewModel.preflight.inspectDevices() }
    // In the background the preview stops and the camera is released; back in front, the camera
    // and a preview that was running come back.
    DisposableEffect(lifecycleOwner) {
        var previewBeforeBackground = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    previewBeforeBackground = preflight.value.previewActive
                    viewModel.onBackground()
                }
                Lifecycle.Event.ON_START -> {
                    viewModel.onForeground()
                    if (previewBeforeBackground) viewModel.resumePreview(cameraWanted.value)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MeetingPreflightDisposable(lifecycleOwner, observer, viewModel)
    }

    Scaffold(topBar = { LegacyTopBar(active, selected, viewModel, onBack)() }) { padding ->
        val state = active.value
        val manager = viewModel.manager
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.message?.let { Text(it) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Signing in resets the manager, which ends its meeting even when there was none; with
            // no meeting there is nothing ended to show, so the preflight stands.
            val phase = if (state.phase == MeetingPhase.ENDED && state.meeting == null) MeetingPhase.IDLE else state.phase
            when (phase) {
                MeetingPhase.IDLE -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = MeetingPreflightListContent(
                        viewModel, permissionLauncher, context, preflight, cameraWanted,
                        preflight, preflight, cameraWanted, selected.value != null,
                    ),
                )
                MeetingPhase.WAITING_ROOM, MeetingPhase.CONSENT_REQUIRED -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { WaitingRoomItem(state, manager)(this) }
                    // The consent gate asks for this user's answer to the recording in progress.
                    if (phase == MeetingPhase.CONSENT_REQUIRED) {
                        item { CloudRecordingSection(state, currentUserId, manager) }
                    }
                    item { OutlinedButton(onClick = viewModel::leave) { Text("离开会议") } }
                }
                MeetingPhase.CONNECTING, MeetingPhase.RECONNECTING -> {
                    CircularProgressIndicator()
                    Text(if (phase == MeetingPhase.CONNECTING) "正在连接会议…" else "正在重新连接…")
                }
                MeetingPhase.CONNECTED -> ConnectedMeetingScreen(viewModel, state, currentUserId)
                MeetingPhase.ENDED -> {
                    Text("会议已结束", style = MaterialTheme.typography.headlineSmall)
                    // Clearing the ended meeting shows the preflight again for the occurrence of
                    // this route; without one there is nothing left to show here.
                    Button(
                        onClick = {
                            manager.dismissEnded()
                            if (selected.value == null) onBack()
                        },
                    ) { Text("完成") }
                }
            }
        }
    }
}
