/*
 * Row text for the link to the full comment list, built from the moment's current comment count.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telvania.chat.data.api.Moment

@Composable
internal fun RowScope.ViewAllCommentsContent(moment: Moment) {
    Text(text = "查看全部 ${moment.commentCount} 条评论")
}
