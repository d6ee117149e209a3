/*
 * Create-group button label that shows how many contacts are selected.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CreateGroupButtonLabel(selected: MutableState<Set<String>>) {
  // An empty selection adds no suffix; three selected ids append a count of 3.
  val suffix = if (selected.value.isNotEmpty()) "（${selected.value.size} 人）" else ""
  Text("创建群聊$suffix")
}
