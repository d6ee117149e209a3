/*
 * Builds the invite button's label from the base text, adding the selection count in full-width
 * parentheses when anything is selected; three selected appends （3）.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.GroupDetailInviteLabel(
    state: State<GroupState>
) {
    Text("拉入群聊" + (if (groupState(state).selected.isEmpty()) "" else "（${groupState(state).selected.size}）"))
}
