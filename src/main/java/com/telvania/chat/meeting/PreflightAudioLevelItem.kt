/*
 * Renders the microphone check as a lazy-list item: a label, a full-width bar filled from
 * state.audioLevel, and a hint line picked from that same level.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PreflightAudioLevelItem(
    private val state: MeetingPreflightState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Text("麦克风音量")
        LinearProgressIndicator(
            progress = { state.audioLevel },
            modifier = Modifier.fillMaxWidth(),
        )
        // A level below 0.01f, such as 0.005f, counts as silence and asks the user to speak or
        // check system muting. 0.01f and above shows the live-detection line.
        Text(
            if (state.audioLevel < 0.01f) {
                "未检测到明显声音，请讲话或检查系统静音"
            } else {
                "正在实时检测麦克风输入"
            },
        )
    }
}
