/*
 * Renders the server-network probe section: a heading, a fixed description of the probe's budget,
 * a button that calls onProbe, and the latest NetworkProbeResult. The caller owns probing and
 * network, so the button and figures change only when it passes new values.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PreflightNetworkItem(
    private val onProbe: () -> Unit,
    private val probing: Boolean,
    private val network: NetworkProbeResult,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        HorizontalDivider()
        Text(
            "服务器网络检测（不是 LiveKit RTT）",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "固定 1 次 ping、16 KiB 下载和 16 KiB 上传；无自动重试，" +
                "单请求 ≤64 KiB，总探针流量 ≤256 KiB。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while probing, so a second probe cannot be started during one. The label
        // switches to the in-progress text for that time.
        Button(
            onClick = onProbe,
            enabled = !probing,
        ) {
            Text(if (probing) "检测中…" else "开始网络检测")
        }
        NetworkResult(network)
    }
}

/**
 * The probe's figures: what a step did not measure is shown as "—", and an error as the reason the
 * probe stopped.
 */
@Composable
internal fun NetworkResult(result: NetworkProbeResult) {
    // "%.0f" rounds to whole milliseconds, so 42.6 shows as "43 ms". A null round trip shows "—".
    Text("HTTP 往返：${result.httpRttMs?.let { "%.0f ms".format(it) } ?: "—"}")
    // Each rate is divided by 1000 to show kbps, so 2000000 bps shows as 2000 kbps. Either side
    // being null shows "—" for that side only.
    Text("下行：${result.downloadBps?.let { "${it / 1000} kbps" } ?: "—"} · 上行：${result.uploadBps?.let { "${it / 1000} kbps" } ?: "—"}")
    Text("已完成 ${result.attempts} 步，共 ${result.totalBytes} 字节（发送 ${result.sentBytes}，接收 ${result.receivedBytes}）")
    // An error is added below the figures in the theme's error color. It does not replace them.
    result.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
