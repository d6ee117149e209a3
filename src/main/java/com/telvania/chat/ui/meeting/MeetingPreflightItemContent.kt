/*
 * Draws the preflight card as one lazy list item from the current MeetingPreflightState. It shows
 * microphone and camera status lines and a button that requests both permissions through the
 * shared launcher. If either permission is permanently denied, it adds a warning and a shortcut to
 * system settings.
 */
package com.telvania.chat.ui.meeting

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.meeting.DevicePermissionState
import com.telvania.chat.meeting.MeetingPreflightState

/**
 * 预检卡片：显示麦克风与摄像头的权限状态和检测到的设备数量，并提供权限申请入口。
 */
class MeetingPreflightItemContent(
    private val viewModel: MeetingRoomViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val state: State<MeetingPreflightState>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counts are list sizes, so an empty microphoneNames list shows 0 inputs even
                // while the permission line reports access.
                Text("麦克风：${permissionLabel(state.value.microphone)}；检测到 ${state.value.microphoneNames.size} 个输入")
                Text("摄像头：${permissionLabel(state.value.camera)}；检测到 ${state.value.cameraIds.size} 个设备")
                // The view model records the requested permissions before the launcher starts, so
                // the record exists before the system dialog can return a result. Both permissions
                // are always requested together, even when one is already granted.
                Button(
                    onClick = {
                        val requiredPermissions = arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA
                        )
                        viewModel.preflight.notePermissionRequest(requiredPermissions.toList())
                        permissionLauncher.launch(requiredPermissions)
                    }
                ) {
                    Text("授予权限")
                }
                // Either flag is enough. For example, a granted microphone with a permanently
                // denied camera still shows the warning, and the grant button above stays visible
                // in every case.
                if (state.value.microphone.permanentlyDenied || state.value.camera.permanentlyDenied) {
                    Text(
                        "权限已被永久拒绝或设为不再询问，请在系统设置中开启。",
                        color = MaterialTheme.colorScheme.error
                    )
                    // Sends the user to system settings through openAppSettings with the captured
                    // context, since the launcher cannot show the dialog again once a permission
                    // is permanently denied.
                    OutlinedButton(
                        onClick = { openAppSettings(context) }
                    ) {
                        Text("打开系统设置")
                    }
                }
                // A null error adds no line; any other message is shown as is, in the error color.
                state.value.error?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

private fun permissionLabel(state: DevicePermissionState): String = when {
    state.granted -> "已授权"
    state.permanentlyDenied -> "已永久拒绝"
    state.denied -> "未授权"
    else -> "未检测"
}

/** The system's settings page of this app, where a permanently denied permission can be allowed. */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
