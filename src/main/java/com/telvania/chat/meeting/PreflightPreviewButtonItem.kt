/*
 * Renders the device-preview button, which calls onStartPreview and is disabled while state.busy.
 */
package com.telvania.chat.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PreflightPreviewButtonItem(
    private val onStartPreview: () -> Unit,
    private val state: MeetingPreflightState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        OutlinedButton(
            onClick = onStartPreview,
            enabled = !state.busy,
        ) {
            // The label follows previewActive. Once a preview is running, the same click is
            // offered as re-checking devices rather than starting a preview.
            Text(
                if (state.previewActive) {
                    "重新检测设备"
                } else {
                    "开始设备预览"
                },
            )
        }
    }
}
