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
import com.telvania.chat.meeting.MeetingPreflightState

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
     * The parameter named LazyColumn is the LazyListScope supplied by the list builder. The State
     * and MutableState fields are handed on as holders rather than as their current values, so any
     * later read sees the value at that moment.
     */
    override fun invoke(LazyColumn: LazyListScope) {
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
            LazyColumn = LazyColumn
        )
    }
}
