/*
 * Renders red text buttons for irreversible group actions as one lazy list item. A click acts on
 * nothing directly: it stores a PendingGroupDanger naming the action in the shared dangerAction
 * state, so whoever observes that state decides what happens next. Every button reads busy from
 * the same group state and is disabled while it is true.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The colour of the buttons and texts of actions that cannot be undone. */
internal val DangerRed = Color(0xFFD32F2F)

// Owners may dissolve the group; every member may leave it.
@Composable
internal fun LazyItemScope.GroupDangerItem(myRole: String, dangerAction: MutableState<PendingGroupDanger?>, state: State<GroupState>) {
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The role check is an exact, case-sensitive string match, so any other role value shows
        // only the leave button.
        if (myRole == "OWNER") {
            TextButton(
                onClick = { dangerAction.value = PendingGroupDanger("DISSOLVE") },
                enabled = !state.value.busy,
            ) { Text("\u89E3\u6563\u7FA4\u804A", color = DangerRed) }
        }
        TextButton(
            onClick = { dangerAction.value = PendingGroupDanger("LEAVE") },
            enabled = !state.value.busy,
        ) {
            // Owners see a different label on the leave button than other members.
            Text(
                if (myRole == "OWNER") "\u8F6C\u8BA9\u5E76\u9000\u51FA" else "\u9000\u51FA\u7FA4\u804A",
                color = DangerRed,
            )
        }
    }
}
