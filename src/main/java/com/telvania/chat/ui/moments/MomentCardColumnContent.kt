/*
 * Lays out a moment card's comment section in a padded column: up to three inline comments, each
 * marked as the current user's when its author id equals currentUserId and wired to pass its own
 * id to onDeleteComment, then an optional button opening the full list.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Moment

internal class MomentCardColumnContent(
    private val moment: Moment, val onOpenComments: () -> Unit,
    val currentUserId: String, val onDeleteComment: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(
                horizontal = 10.dp,
                vertical = 5.dp
            )
        ) {
            // At most three comments are shown inline; the button opens the full list.
            moment.comments.take(3).forEach { comment ->
                InlineComment(
                    comment,
                    comment.author.id == currentUserId,
                    { onDeleteComment(comment.id) })
            }
            // Example: commentCount 10 with 4 comments loaded shows the button; 4 with 4 loaded
            // hides it.
            if (moment.commentCount > moment.comments.size) {
                TextButton(
                    onClick = onOpenComments
                ) {
                    MomentCardButtonLabel(moment)(this)
                }
            }
        }
    }
}
