/*
 * Shows contacts as a checkable invite list whose checkmarks come from the shared GroupState's
 * selected ids. Tapping a row or its checkbox sends that user id to the view model's toggle, so
 * the view model's state holds the selection.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Contact
import com.telvania.chat.ui.Avatar

@Composable
fun GroupInviteContactList(
    candidates: List<Contact>,
    state: State<GroupState>,
    viewModel: GroupDetailViewModel,
    ) {
    if (candidates.isEmpty()) {
        // An empty candidate list shows a placeholder message instead of an empty scroll area.
        Text("暂无可加入群聊的好友")
    } else {
        // The 380dp height cap makes a long list scroll inside its parent instead of growing it.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
            // Keying rows by user id keeps each row's identity as the list changes; LazyColumn
            // rejects duplicate keys.
            items(candidates, key = { it.user.id }) { contact ->
                val name = contact.user.displayName.ifBlank { contact.user.username }
                val checked = state.value.selected.contains(contact.user.id)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.toggle(contact.user.id) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { viewModel.toggle(contact.user.id) })
                    Avatar(name = name, size = 36.dp, url = contact.user.avatarUrl)
                    Column(modifier = Modifier.padding(start = 10.dp)) {
                        Text(name)
                        Text("@${contact.user.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
