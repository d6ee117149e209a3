/*
 * Renders the server network-check section: a heading, a fixed description of the probe's limits,
 * a button that calls viewModel.runProbe, and the current NetworkProbeResult handed to
 * NetworkResult.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telvania.chat.meeting.NetworkProbeResult

/** 网络检测段落：运行按钮 + 探测结果展示。 */
internal class NetworkProbeItem(
    private val viewModel: MeetingRoomViewModel,
    private val probing: State<Boolean>,
    private val network: State<NetworkProbeResult>
) {
    @Composable
    fun LazyItemScope.Content() {
        HorizontalDivider()
        Text("服务器网络检测（不是 LiveKit RTT）", style = MaterialTheme.typography.titleMedium)
        Text(
            "固定 1 次 ping、16 KiB 下载和 16 KiB 上传；无自动重试，单请求 ≤64 KiB，总探针流量 ≤256 KiB。",
            style = MaterialTheme.typography.bodySmall
        )
        // The button is disabled whenever probing reads true, so no second probe can be started
        // from here while one is running. Its label switches to the in-progress text for the same
        // condition.
        Button(
            onClick = viewModel::runProbe,
            enabled = !probing.value
        ) {
            Text(if (probing.value) "检测中…" else "开始网络检测")
        }
        NetworkResult(network.value)
    }
}
