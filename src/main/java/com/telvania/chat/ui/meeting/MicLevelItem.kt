/*
 * Shows the preflight state's audioLevel as a full-width progress bar, with a hint below it chosen
 * from the same level.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telvania.chat.meeting.MeetingPreflightState

/** 麦克风音量：进度条显示当前音量，音量过低时给出提示。 */
internal class MicLevelItem(private val state: State<MeetingPreflightState>) {
    @Composable
    fun LazyItemScope.Content() {
        Text("麦克风音量")
        LinearProgressIndicator(
            progress = { state.value.audioLevel },
            modifier = Modifier.fillMaxWidth()
        )
        // Any level below 0.01 counts as silent: 0.005 shows the no-sound hint, while 0.2 shows
        // the live-detection text.
        val level = state.value.audioLevel
        Text(
            if (level < 0.01f) "未检测到明显声音，请讲话或检查系统静音" else "正在实时检测麦克风输入"
        )
    }
}
