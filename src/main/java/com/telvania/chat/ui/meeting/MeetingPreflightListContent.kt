/*
 * Wraps the preflight screen's view model, permission launcher, context and state holders in an
 * object that a LazyColumn builder can call with its LazyListScope. Each call passes every
 * captured value unchanged, plus the scope, to meetingPreflightList, and nothing is cached between
 * calls.
 */
package com.telvania.chat.ui.meeting

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.meeting.MeetingPreflightState
import com.telvania.chat.meeting.PreflightAudioLevelItem
import com.telvania.chat.meeting.PreflightJoinItem
import com.telvania.chat.meeting.PreflightNetworkItem
import com.telvania.chat.meeting.PreflightPreviewButtonItem

/**
 * 预检页 LazyColumn 的内容：把捕获的状态交给预检列表构建。
 */
class MeetingPreflightListContent(
    private val viewModel: MeetingRoomViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val state: State<MeetingPreflightState>,
    private val cameraWanted: MutableState<Boolean>,
    private val permissionState: State<MeetingPreflightState>,
    private val cameraState: State<MeetingPreflightState>,
    private val cameraFlag: MutableState<Boolean>,
    private val enabled: Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * The scope is the LazyListScope supplied by the list builder. The State
     * and MutableState fields are handed on as holders rather than as their current values, so any
     * later read sees the value at that moment.
     */
    override fun invoke(scope: LazyListScope) {
        meetingPreflightList(
            viewModel = viewModel,
            permissionLauncher = permissionLauncher,
            context = context,
            state = state,
            cameraWanted = cameraWanted,
            permissionState = permissionState,
            cameraState = cameraState,
            cameraFlag = cameraFlag,
            enabled = enabled,
            scope = scope
        )
    }
}

/**
 * The preflight items, top to bottom: permissions and devices, the camera preview while one runs,
 * the camera choice, the preview button, the microphone level, the network probe and the join.
 * [state] feeds the permission card, the preview button and the level; [cameraState] the preview
 * and the camera switch; [permissionState] the join's microphone check. The preview starts with
 * [cameraWanted], the join with [cameraFlag]; [enabled] is false until the occurrence is read.
 */
internal fun meetingPreflightList(
    viewModel: MeetingRoomViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    state: State<MeetingPreflightState>,
    cameraWanted: MutableState<Boolean>,
    permissionState: State<MeetingPreflightState>,
    cameraState: State<MeetingPreflightState>,
    cameraFlag: MutableState<Boolean>,
    enabled: Boolean,
    scope: LazyListScope,
) = with(scope) {
    item { MeetingPreflightItemContent(viewModel, permissionLauncher, context, state)(this) }
    cameraState.value.previewVideoTrack?.let { track ->
        item { with(CameraPreviewItem(track, viewModel)) { Content() } }
    }
    item { MeetingCameraRowContent(cameraWanted, cameraState, viewModel)(this) }
    item { PreflightPreviewButtonItem({ viewModel.preflight.startPreview(cameraWanted.value) }, state.value)(this) }
    item { PreflightAudioLevelItem(state.value)(this) }
    item {
        val probing by viewModel.probing.collectAsStateWithLifecycle()
        val network by viewModel.network.collectAsStateWithLifecycle()
        PreflightNetworkItem(viewModel::runProbe, probing, network)(this)
    }
    item {
        val password = rememberSaveable { mutableStateOf("") }
        PreflightJoinItem(
            password = password.value,
            onPassword = { password.value = it },
            // A blank or whitespace-only entry is sent as null, meaning no password.
            onJoin = { viewModel.join(password.value.takeIf { it.isNotBlank() }, cameraFlag.value) },
            joinEnabled = enabled,
            state = permissionState.value,
        )(this)
    }
}
