/*
 * Shows the preview icon on the review bar for a voice recording. It is Pause while
 * state.previewPlaying is true and PlayArrow otherwise, with one fixed content description for
 * both.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvania.chat.media.VoiceRecordingState

@Composable
internal fun ReviewBarPreviewIcon(state: VoiceRecordingState) {
    Icon(
        if (state.previewPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = "试听"
    )
}
