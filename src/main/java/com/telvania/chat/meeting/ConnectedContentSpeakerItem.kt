/*
 * Shows the speaker state and the connection's round-trip time as two lines of one list item.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConnectedContentSpeakerItem(
    private val state: ActiveMeetingState,
) {

    @Composable
    fun invoke(scope: LazyItemScope) {
        Text(text = if (state.speakerOn) "扬声器已开启" else "扬声器已关闭")
        // %.0f rounds to whole milliseconds, so 42.6 shows as 43 ms; a null rttMs shows
        // placeholder text.
        Text(text = "LiveKit RTT：" + (state.rttMs?.let { rtt -> String.format("%.0f ms", rtt) } ?: "真实连接统计中"))
    }
}
