/*
 * Renders one selectable contact row of a lazy list, reading and writing a shared set of selected
 * user ids. The row looks up its contact by index, shows avatar, name and handle, and writes every
 * toggle back into the MutableState, so all rows and the caller see the same set.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Contact
import com.telvania.chat.ui.Avatar

internal class MemberItemContent(private val items: List<Contact>, private val selected: MutableState<Set<String>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val contact = items[idx]
        // checked is read during composition, so the row click toggles based on this snapshot,
        // while the checkbox acts on the value it reports.
        val checked = selected.value.contains(contact.user.id)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = {
                // Row tap toggles the contact's selection
                selected.value = if (checked) selected.value - contact.user.id else selected.value + contact.user.id
            })
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the username when the display name is empty or whitespace only.
            Avatar(if (contact.user.displayName.isBlank()) contact.user.username else contact.user.displayName, size = 42.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(if (contact.user.displayName.isBlank()) contact.user.username else contact.user.displayName)
                Text("@${contact.user.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Adding an id that is already present, or removing one that is absent, leaves the set
            // unchanged.
            Checkbox(checked = checked, onCheckedChange = { isChecked ->
                selected.value = if (isChecked) selected.value + contact.user.id else selected.value - contact.user.id
            })
        }
    }
}
