/*
 * Renders the series' time zone and duration on one line, plus a cancelled notice when one
 * applies.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvania.chat.data.api.Meeting

// Content of a lazy list item showing the series' time zone, duration and cancellation.
internal class MeetingSeriesInfo(
    private val meeting: Meeting
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Joins the zone and the minutes; for example, a timeZone of UTC and 45 minutes gives "UTC
        // · 45 分钟".
        Text(
            text = meeting.timeZone + " · " + meeting.durationMinutes + " 分钟",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Any non-null cancelledAt, whatever its value, shows the notice in the error colour.
        if (meeting.cancelledAt != null) {
            Text(
                text = "系列已取消",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
