/*
 * Renders the forward button label, appending the selected target count when any exist.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.ForwardButtonLabel(forwardTargets: State<Set<String>>) {
  // For example, three targets add （3）; an empty set adds nothing.
  Text("转发" + forwardTargets.value.takeIf { it.isNotEmpty() }?.let { "（${it.size}）" }.orEmpty())
}
