/*
 * Renders one entry of a moment's comment list inside a lazy list: avatar, author name, comment
 * text and time, plus a delete control on the viewer's own comments. The entry is looked up by
 * index in the passed list. The panel's deletingIds decide whether that control is a button or a
 * spinner. The delete itself is left to the onDelete callback.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.MomentComment
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.formatTime

@Composable
internal fun LazyItemScope.CommentItem(
    items: List<MomentComment>,
    index: Int,
    currentUserId: String,
    panel: MomentCommentsState,
    onDelete: (MomentComment) -> Unit,
) {
    // Indexing throws if index is outside items, so the caller must pass an index taken from this
    // same list.
    val comment = items[index]
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A blank displayName falls back to username; for example, a displayName of only spaces
        // shows the username, and the same name feeds both the avatar and the label below.
        Avatar(comment.author.let { it.displayName.ifBlank { it.username } }, 34.dp, comment.author.avatarUrl)
        Column(
            Modifier.weight(1f).padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(comment.author.let { it.displayName.ifBlank { it.username } }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            Text(comment.text, Modifier.padding(top = 3.dp), style = MaterialTheme.typography.bodyMedium)
            Text(formatTime(comment.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Ownership is decided by comparing the author's id with currentUserId, so other users'
        // comments get no delete control at all.
        if (comment.author.id == currentUserId) {
            // While this comment's id is in deletingIds the spinner replaces the button, so the
            // delete cannot be triggered again until the id is removed.
            if (comment.id in panel.deletingIds) {
                CircularProgressIndicator(Modifier.size(20.dp))
            } else {
                IconButton(
                    onClick = { onDelete(comment) },
                    Modifier.size(32.dp)
                ) { Icon(Icons.Default.Delete, "删除评论", Modifier.size(18.dp)) }
            }
        }
    }
    // The divider is drawn after every entry, including the last.
    HorizontalDivider(thickness = 0.5.dp)
}
