/*
 * Shows progress while a moment is published: a full-width progress bar above a small status line,
 * both read from the shared composer state. With no images the bar is indeterminate; otherwise it
 * fills as the uploaded count over the image count.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UploadProgressContent(
    private val state: State<MomentComposerState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (state.value.images.isEmpty()) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                // This branch runs only with at least one image, so the divisor is never zero; 2
                // of 4 uploaded draws 0.5.
                LinearProgressIndicator(
                    progress = { state.value.uploadedCount.toFloat() / state.value.images.size },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shows the upload count until all images are counted, then the publishing text; with
            // no images 0 < 0 is false, so the publishing text shows at once.
            Text(
                text = if (state.value.uploadedCount < state.value.images.size) {
                    "正在上传图片 ${state.value.uploadedCount} / ${state.value.images.size}"
                } else {
                    "正在发布动态…"
                },
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
