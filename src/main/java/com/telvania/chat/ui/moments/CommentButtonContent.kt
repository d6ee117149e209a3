/*
 * Row content for a moment's comment button: an outline chat-bubble icon, a small gap, then the
 * moment's comment count, meant to sit inside a caller's Row or button.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Moment

@Composable
internal fun RowScope.CommentButtonContent(moment: Moment) {
    Icon(
        imageVector = Icons.Default.ChatBubbleOutline,
        contentDescription = "评论",
        Modifier.size(20.dp),
    )
    Spacer(Modifier.width(5.dp))
    // The count is printed through toString with no formatting or abbreviation, so 1200 shows as
    // 1200.
    Text(text = moment.commentCount.toString())
}
