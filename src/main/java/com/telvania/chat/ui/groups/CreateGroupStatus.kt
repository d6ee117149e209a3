/*
 * Shows the post-creation avatar status from state.groupAvatarFailed: "uploading" while it is
 * false, and on failure a note plus retry and skip buttons that pass openChat on to MainViewModel.
 */
package com.telvania.chat.ui.groups

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.ui.main.MainUiState
import com.telvania.chat.ui.main.MainViewModel

@Composable
internal fun ColumnScope.CreateGroupStatus(
  state: State<MainUiState>,
  avatarUri: Uri?,
  viewModel: MainViewModel,
  openChat: (String) -> Unit,
) {
  Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text(if (state.value.groupAvatarFailed) "群已创建，但头像上传失败" else "群已创建，正在上传头像…")
    if (state.value.groupAvatarFailed) {
      // Tells the user the group will not be created again, and that they can retry only the
      // avatar or skip.
      Text("不会重复建群，可只重试头像或直接跳过。", Modifier.padding(top = 4.dp))
      // One 8 dp value sets both the gap above the button row and the gap between the two buttons.
      val buttonSpacing = 8f
      Row(Modifier.padding(top = buttonSpacing.dp)) {
        Button(
          onClick = { avatarUri?.let { viewModel.retryCreatedGroupAvatar(it, openChat) } },
          enabled = avatarUri != null && !state.value.busy,
        ) {
          Text("重试头像")
        }
        Spacer(Modifier.run { width(buttonSpacing.dp) })
        // Skip needs no avatar, so only busy disables it.
        OutlinedButton(
          onClick = { viewModel.skipCreatedGroup(openChat) },
          enabled = !state.value.busy,
        ) {
          Text("跳过")
        }
      }
    }
  }
}
