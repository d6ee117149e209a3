/*
 * Labels the occurrence button as restore when its status is exactly CANCELLED, and as cancel
 * otherwise.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvania.chat.data.api.MeetingOccurrence

// Button label that cancels or restores a single occurrence.
internal class OccurrenceToggleLabel(
    private val item: MeetingOccurrence
) {
    @Composable
    fun invoke(scope: RowScope) {
        // This uses the same test as CancelOccurrenceAction, so the label and the flag that is
        // sent agree.
        Text(
            if (item.status == "CANCELLED") "恢复此实例" else "取消此实例"
        )
    }
}
