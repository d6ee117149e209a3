/*
 * Draws a divider, a heading and two filter chips that choose the invite role. Each chip writes
 * PARTICIPANT or CO_HOST into the caller's shared inviteRole state and shows as selected while the
 * state holds its role.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.MeetingDetailInviteRoleItem(inviteRole: MutableState<String>) {
    HorizontalDivider()
    Text("邀请联系人", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the chip that is already chosen writes the same value again. The pair therefore
        // acts like radio buttons and never clears the role.
        FilterChip(
            selected = inviteRole.value == "PARTICIPANT",
            onClick = { inviteRole.value = "PARTICIPANT" },
            label = { Text("参与者") })
        FilterChip(
            selected = inviteRole.value == "CO_HOST",
            onClick = { inviteRole.value = "CO_HOST" },
            label = { Text("联合主持") })
    }
}
