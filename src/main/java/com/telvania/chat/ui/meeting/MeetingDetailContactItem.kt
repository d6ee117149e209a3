/*
 * Draws one contact as a full-width row with a checkbox and a name. Tapping the row or the
 * checkbox adds or removes the contact's user id in a caller-owned set of invited ids.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telvania.chat.data.api.Contact

@Composable
private fun LazyItemScope.MeetingDetailContactItem(items: List<Contact>, i: Int, invitedIds: MutableState<Set<String>>) {
    // The index must be valid for items, or the list access throws.
    val c = items[i]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(c) { ToggleInvitedContact(c, invitedIds) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = invitedIds.value.contains(c.user.id),
            onCheckedChange = remember(c) {
                { checked ->
                    invitedIds.value = if (checked) invitedIds.value + c.user.id else invitedIds.value - c.user.id
                }
            },
        )
        // A blank or whitespace-only display name falls back to the username.
        Text(c.user.displayName.ifBlank { c.user.username })
    }
}
