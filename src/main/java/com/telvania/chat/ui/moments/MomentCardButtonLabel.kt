/*
 * Renders the label text for a moment card's comments button, embedding the moment's total count
 * from commentCount.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telvania.chat.data.api.Moment

internal class MomentCardButtonLabel(private val moment: Moment) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Text("查看全部 ${moment.commentCount} 条评论")
    }
}
