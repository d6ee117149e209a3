/*
 * Renders one outlined button that starts device preview with the current cameraWanted value. The
 * button is disabled while the preflight state is busy.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvania.chat.meeting.MeetingPreflightState

/** 设备预览按钮：开始或重新开始预览，busy 时禁用。 */
internal class RetryButtonItem(
    private val viewModel: MeetingRoomViewModel,
    private val cameraWanted: MutableState<Boolean>,
    private val state: State<MeetingPreflightState>
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedButton(
            onClick = { viewModel.preflight.startPreview(cameraWanted.value) },
            enabled = !state.value.busy
        ) {
            // The label depends on previewActive, so once a preview is running the same click
            // reads as a re-check of the devices.
            Text(if (state.value.previewActive) "重新检测设备" else "开始设备预览")
        }
    }
}
