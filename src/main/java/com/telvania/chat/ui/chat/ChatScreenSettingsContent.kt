/*
 * Renders a conversation's settings panel: two switches for pinning and do-not-disturb, then
 * buttons that close the panel and open another screen or dialog. Both switches call
 * viewModel.updatePreferences with the full pair of settings. The setting that was not toggled is
 * read back from current, so each change resends the other value unchanged. Every button first
 * sets preferencesOpen to false, then calls openGroup or raises the caller-owned autoDeleteOpen or
 * backgroundOpen flag.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telvania.chat.data.api.Conversation

// The four button contents are the constant labels supplied by the chat screen.
@Composable
internal fun ChatScreenSettingsContent(
    current: Conversation,
    canInviteMembers: Boolean,
    openGroup: (String, Boolean) -> Unit,
    conversationId: String,
    canManageAutoDelete: Boolean,
    viewModel: ChatViewModel,
    preferencesOpen: MutableState<Boolean>,
    autoDeleteOpen: MutableState<Boolean>,
    backgroundOpen: MutableState<Boolean>,
    inviteButtonContent: @Composable RowScope.() -> Unit,
    groupButtonContent: @Composable RowScope.() -> Unit,
    autoDeleteButtonContent: @Composable RowScope.() -> Unit,
    backgroundButtonContent: @Composable RowScope.() -> Unit,
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Any non-null pinnedAt counts as pinned, and only the boolean is sent back.
      val pinned = current.pinnedAt != null
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment =
          Alignment.CenterVertically) {
        Text(text = "置顶会话", modifier = Modifier.weight(1f))
        // Keying remember on current rebuilds the lambda whenever a new Conversation arrives, so
        // it reads the latest doNotDisturb. For example, pinning a muted chat sends (true, true).
        Switch(checked = pinned, onCheckedChange = remember<(Boolean) -> Unit>(viewModel,
            current) { { pin: Boolean -> viewModel.updatePreferences(pin, current.doNotDisturb) }
            })
      }
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment =
          Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
          Text(text = "消息免打扰")
          Text(text = "仅关闭本地通知，不影响消息接收和未读数", style =
              MaterialTheme.typography.bodySmall)
        }
        // The mute toggle keeps pinning as derived from pinnedAt, so unmuting a pinned chat sends
        // (true, false).
        Switch(checked = current.doNotDisturb, onCheckedChange = remember<(Boolean) -> Unit>(viewModel,
            current) { { mute: Boolean -> viewModel.updatePreferences(current.pinnedAt != null, mute) }
            })
      }
      // The type check is an exact, case-sensitive string match, and both group buttons depend on
      // it.
      if (current.type == "GROUP") {
        if (canInviteMembers) {
          // Invite passes true as the second openGroup argument, while the plain group button
          // below passes false.
          OutlinedButton(onClick = remember<() -> Unit>(openGroup, conversationId) {
                {
                  preferencesOpen.value = false
                  openGroup(conversationId, true)
                }
              }, modifier = Modifier.fillMaxWidth(), content = inviteButtonContent)
        }
        OutlinedButton(onClick = remember<() -> Unit>(openGroup, conversationId) {
              {
                preferencesOpen.value = false
                openGroup(conversationId, false)
              }
            }, modifier = Modifier.fillMaxWidth(), content = groupButtonContent)
      }
      if (canManageAutoDelete) {
        // With no keys, remember keeps the lambda built on first composition for as long as this
        // call stays in the composition. It writes to the state holders captured at that point.
        OutlinedButton(onClick = remember<() -> Unit> {
              {
                preferencesOpen.value = false
                autoDeleteOpen.value = true
              }
            }, modifier = Modifier.fillMaxWidth(), content = autoDeleteButtonContent)
      }
      // The background button is shown whatever the conversation type or permissions.
      OutlinedButton(onClick = remember<() -> Unit> {
            {
              preferencesOpen.value = false
              backgroundOpen.value = true
            }
          }, modifier = Modifier.fillMaxWidth(), content = backgroundButtonContent)
    }
}
