/*
 * Renders one lazy-list row for the account at the given index in items. The avatar and the title
 * both use a display name that falls back to the username. The button passes the view model, the
 * row's user and accountsOpen to onAccountClick, is enabled only while busy in state is false, and
 * chooses its label by comparing the row's id with viewModel.user.
 */
package com.telvania.chat.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.Avatar

// One account row: avatar, name and username, and an action button that is disabled while busy.
class ProfileItemContent(
    private val items: List<Any?>,
    private val viewModel: ProfileViewModel,
    private val accountsOpen: MutableState<Boolean>,
    private val state: State<ProfileState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry is not a User, and an out-of-range index
        // throws as well.
        val user = items[index] as User
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainerLow).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // isBlank is also true for whitespace, so a displayName of "  " with username "ann"
            // shows "ann".
            val displayName = if (user.displayName.isBlank()) user.username else user.displayName
            Avatar(name = displayName, url = user.avatarUrl)
            // weight(1f) gives this column the width that the avatar and button leave, which
            // pushes the button to the end.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = displayName, fontWeight = FontWeight.SemiBold)
                Text(text = "@${user.username}", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { onAccountClick(viewModel, user, accountsOpen) }, enabled = !state.value.busy) {
                // When viewModel.user holds null, the safe call yields null, so every row shows
                // the second label.
                Text(if (user.id == viewModel.user.value?.id) "当前" else "切换")
            }
        }
    }
}
