/*
 * Renders the screen shown while joining is held back. state.phase picks one of two modes: the
 * waiting room or the recording-consent prompt.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WaitingRoomItem(
    private val state: ActiveMeetingState,
    private val manager: MeetingManager,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Every phase other than WAITING_ROOM falls through to the consent heading and text, here
        // and in the text below.
        Text(
            if (state.phase == MeetingPhase.WAITING_ROOM) {
                "你在等待室中"
            } else {
                "需要录制同意"
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            if (state.phase == MeetingPhase.WAITING_ROOM) {
                "主持人批准后会自动继续；也可点下方立即刷新。"
            } else {
                "只有明确同意才可取得 LiveKit token；拒绝会同步移除本次参会权限。"
            },
        )
        // Only the waiting room gets a refresh button, which calls manager.retryJoin directly. The
        // consent case offers no action in this item.
        if (state.phase == MeetingPhase.WAITING_ROOM) {
            OutlinedButton(onClick = manager::retryJoin) {
                Text("立即刷新等待状态")
            }
        }
    }
}
