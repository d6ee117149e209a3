/*
 * Draws the playback control for a voice message. It shows a 22dp spinner while playback is
 * buffering. Otherwise it shows a Pause or PlayArrow icon, each with its own content description,
 * tinted according to whether the message is the user's own.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvania.chat.media.VoicePlaybackState

@Composable
internal fun VoiceMessagePlaybackIcon(playback: VoicePlaybackState?, own: Boolean) {
    // A null playback counts as neither buffering nor playing, so with no playback state the play
    // icon is shown.
    if (playback?.buffering == true) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        // The same playing check picks both the icon and its description, so the two always match.
        Icon(
            imageVector = if (playback?.playing == true) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (playback?.playing == true) "暂停音频" else "播放音频",
            tint = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary
        )
    }
}
