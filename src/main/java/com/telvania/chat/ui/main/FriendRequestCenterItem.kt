/*
 * Draws one friend request as a lazy list row: an avatar, a text column with the name, the handle
 * and a fixed request line, and stacked accept and decline buttons, followed by an inset divider.
 * The index picks the request from items. Each button passes that request's id to the accept or
 * decline callback. Both buttons depend on the same state.busy flag.
 */
package com.telvania.chat.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.ui.Avatar

internal class FriendRequestCenterItem(
    private val items: List<FriendRequest>,
    private val accept: (String) -> Unit,
    private val state: MainUiState,
    private val decline: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, so the caller must keep it below items.size.
        val request = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank display name falls back to the username; for example, a displayName of " "
            // shows the username. The name line below uses the same rule.
            Avatar(
                request.sender.displayName.ifBlank { request.sender.username },
                48.dp,
                request.sender.avatarUrl,
            )
            // weight(1f) gives the text column all leftover width, so the buttons keep their
            // natural size and long names are cut with an ellipsis.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(
                    request.sender.displayName.ifBlank { request.sender.username },
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "@${request.sender.username}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "请求添加你为朋友",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Button(
                    onClick = { accept(request.id) },
                    enabled = !state.busy,
                ) {
                    Text("接受")
                }
                TextButton(
                    onClick = { decline(request.id) },
                    enabled = !state.busy,
                ) {
                    Text("拒绝")
                }
            }
        }
        // The 82dp start inset is the 20dp row padding plus the 48dp avatar plus the 14dp column
        // padding, so the divider begins under the text column.
        HorizontalDivider(
            Modifier.padding(start = 82.dp),
            thickness = 0.5.dp,
        )
    }
}
