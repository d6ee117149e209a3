/*
 * Renders an app-update prompt from an AppUpdateState, choosing between a blocking dialog and a
 * dismissible card. The info carried by the state picks the path. States without info render
 * nothing. A forced update shows an AlertDialog that back press and outside taps cannot close. Any
 * other update shows a Card, unless it errored or its version code matches the dismissed one.
 * Buttons only forward to the caller's callbacks, so the caller owns downloading, installing,
 * retrying and remembering the dismissed version.
 */
package com.telvania.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.telvania.chat.update.AppUpdateState

@Composable
internal fun AppUpdatePrompt(
  state: AppUpdateState,
  dismissedVersionCode: Long?,
  onDownload: () -> Unit,
  onInstall: () -> Unit,
  onRetry: () -> Unit,
  onDismiss: (Long) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Only five state subtypes carry info; for any other state the else branch yields null and the
  // elvis returns before anything is composed.
  val info =
    when (state) {
      is AppUpdateState.Available -> state.info
      is AppUpdateState.Downloading -> state.info
      is AppUpdateState.ReadyToInstall -> state.info
      is AppUpdateState.InstallPermissionRequired -> state.info
      is AppUpdateState.Error -> state.info
      else -> null
    } ?: return

  if (info.forceUpdate) {
    // With an empty onDismissRequest and both dismiss properties off, the forced dialog stays
    // until the state itself changes; Downloading matches no confirm branch, so it shows no button
    // at all.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
          when (state) {
            is AppUpdateState.Available -> TextButton(onClick = onDownload) { Text("下载更新") }
            is AppUpdateState.ReadyToInstall -> TextButton(onClick = onInstall) { Text("安装更新") }
            is AppUpdateState.InstallPermissionRequired -> TextButton(onClick = onInstall) { Text("重新检测") }
            is AppUpdateState.Error -> TextButton(onClick = onRetry) { Text("重试") }
            else -> Unit
          }
        },
        text = {
          Column {
            // Each state shows exactly one message, and Error shows its own message string as
            // given.
            when (state) {
              is AppUpdateState.Available -> Text("当前版本已停止支持，请更新后继续使用。更新包会自动下载。")
              is AppUpdateState.Downloading -> {
                Text("正在下载强制更新，请保持网络连接")
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
                // toInt truncates rather than rounds, so a progress of 0.995 becomes 99.5 and
                // displays as 99%.
                Text("${(state.progress * 100).toInt()}%", modifier = Modifier.padding(top = 6.dp))
              }
              is AppUpdateState.ReadyToInstall -> Text("安装包已通过安全校验，请立即安装更新。")
              is AppUpdateState.InstallPermissionRequired -> Text("请允许安装未知应用，返回后点击安装更新。")
              is AppUpdateState.Error -> Text(state.message)
              else -> Unit
            }
            // Release notes appear only before the download starts, capped at three lines.
            if (state is AppUpdateState.Available) {
              info.releaseNotes?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                )
              }
            }
          }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
    // Returning here keeps a forced update from also composing the optional card below.
    return
  }

  // Optional updates show no card on error or once this version was dismissed.
  if (state is AppUpdateState.Error || dismissedVersionCode == info.versionCode) return

  // Computed once so the title, body and buttons all agree on the Available case.
  val availableAutomatically = state is AppUpdateState.Available
  Card(modifier = modifier.fillMaxWidth()) {
    Column(modifier = Modifier.padding(16.dp)) {
      Text(
          text =
              when {
                availableAutomatically -> "发现新版本 ${info.versionName}，即将后台下载"
                state is AppUpdateState.Downloading -> "正在后台下载 ${info.versionName}"
                state is AppUpdateState.ReadyToInstall -> "更新已就绪"
                state is AppUpdateState.InstallPermissionRequired -> "需要安装权限"
                else -> "应用更新"
              },
          style = MaterialTheme.typography.titleMedium,
      )
      // Available shows the version code and notes, while the other card states fall through to
      // the when for a progress bar or a hint.
      if (availableAutomatically) {
        Text(
            "版本 ${info.versionCode}，将自动下载，下载完成后由你确认安装",
            modifier = Modifier.padding(top = 6.dp),
        )
        info.releaseNotes?.let {
          Text(
              it,
              modifier = Modifier.padding(top = 6.dp),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              maxLines = 3,
          )
        }
      } else
          when (state) {
            is AppUpdateState.Downloading -> {
              LinearProgressIndicator(
                  progress = { state.progress },
                  modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
              )
              Text("${(state.progress * 100).toInt()}%", modifier = Modifier.padding(top = 6.dp))
            }
            is AppUpdateState.ReadyToInstall ->
                Text("安装包已通过大小和 SHA-256 校验", modifier = Modifier.padding(top = 6.dp))
            is AppUpdateState.InstallPermissionRequired ->
                Text("请允许安装未知应用，返回后再次点击安装", modifier = Modifier.padding(top = 6.dp))
            else -> Unit
          }
      Row(modifier = Modifier.align(Alignment.End).padding(top = 8.dp)) {
        // The current versionCode is handed back so the caller can store it; once it equals
        // dismissedVersionCode the card hides, but a different versionCode shows it again.
        TextButton(onClick = { onDismiss(info.versionCode) }) {
          Text("稍后")
        }
        when {
          // Downloading matches none of these branches, so it offers only the dismiss button;
          // InstallPermissionRequired reuses onInstall to check the permission again.
          availableAutomatically -> TextButton(onClick = onDownload) { Text("立即下载") }
          state is AppUpdateState.ReadyToInstall -> TextButton(onClick = onInstall) { Text("安装") }
          state is AppUpdateState.InstallPermissionRequired -> TextButton(onClick = onInstall) { Text("重新检测") }
        }
      }
    }
  }
}
