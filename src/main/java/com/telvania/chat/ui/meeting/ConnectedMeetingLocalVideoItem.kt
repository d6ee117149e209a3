/*
 * Builds a lazy-list item lambda that shows a fixed caption followed by the local video track
 * drawn at full width.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvania.chat.meeting.MeetingManager
import io.livekit.android.room.track.VideoTrack

/**
 * The video keeps a 16:9 shape, so its height is the width times 9/16; for example, 360 px wide
 * gives 202.5 px tall.
 */
internal fun connectedMeetingLocalVideoItem(
    track: VideoTrack,
    manager: MeetingManager,
): @Composable LazyItemScope.() -> Unit = {
    Text(text = "我的画面")
    VideoTrackView(
        track = track,
        manager = manager,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16 / 9f),
    )
}
