/*
 * Row content for a moment's like button: a heart icon, or a spinner while a like request is in
 * flight, then the like count. The caller owns the liking flag, and the icon's fill and tint
 * follow moment.likedByMe.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Moment

@Composable
internal fun RowScope.LikeButtonContent(liking: Boolean, moment: Moment) {
    // The spinner replaces only the icon; the count stays visible and keeps showing
    // moment.likeCount until the caller passes an updated moment.
    if (liking) {
        CircularProgressIndicator(Modifier.size(18.dp))
    } else {
        Icon(
            imageVector = if (moment.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = "点赞",
            Modifier.size(20.dp),
            tint = if (moment.likedByMe) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.width(5.dp))
    Text(text = moment.likeCount.toString())
}
