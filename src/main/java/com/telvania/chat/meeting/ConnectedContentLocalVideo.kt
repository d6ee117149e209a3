/*
 * Renders the given local video track under a caption, filling the item's width at a fixed 16:9
 * aspect ratio, and passes the manager to VideoTrackView with the track.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvania.chat.ui.meeting.VideoTrackView
import io.livekit.android.room.track.VideoTrack

@Composable
internal fun LazyItemScope.ConnectedContentLocalVideo(
    track: VideoTrack,
    manager: MeetingManager
) {
    Text("我的画面")
    VideoTrackView(
        track = track,
        manager = manager,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
    )
}
