/*
 * Provides the row where the user chooses whether the camera starts on when joining. The choice is
 * stored in cameraWanted and applied to a preview only if one is already running.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telvania.chat.meeting.MeetingPreflightState

/**
 * 入会时是否开启摄像头的开关；预览进行中时按新的选择重新开始预览。
 */
class MeetingCameraRowContent(
    private val cameraWanted: MutableState<Boolean>,
    private val state: State<MeetingPreflightState>,
    private val viewModel: MeetingRoomViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("入会时开启摄像头", modifier = Modifier.weight(1.0f))
            // The switch is enabled only when the camera permission is granted and at least one
            // camera id was found. Granted access with zero cameras still leaves it disabled.
            Switch(
                checked = cameraWanted.value,
                onCheckedChange = { checked ->
                    cameraWanted.value = checked
                    if (state.value.previewActive) {
                        // The new checked value is passed directly instead of being read back from
                        // cameraWanted. Toggling while no preview runs only stores the choice.
                        viewModel.preflight.startPreview(checked)
                    }
                },
                enabled = state.value.camera.granted && state.value.cameraIds.isNotEmpty()
            )
        }
    }
}
