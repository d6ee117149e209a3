/*
 * Draws the full-width publish button, which is enabled only when canInteract is set, no publish
 * is running, and MomentRules accepts the current text and image count. A tap calls
 * viewModel.publish.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.sync.MomentRules

private class MomentComposerPublishItem(
    private val viewModel: MomentComposerViewModel,
    private val canInteract: Boolean,
    private val state: State<MomentComposerState>
) {
    @Composable
    fun LazyItemScope.Content() {
        // canInteract is fixed when the object is built, while publishing, text and images are
        // read from state on each recomposition.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = canInteract && !state.value.publishing &&
                MomentRules.canPublish(state.value.text, state.value.images.size),
            onClick = viewModel::publish
        ) {
            // A 20 dp spinner in the onPrimary colour takes the label's place during publishing.
            if (state.value.publishing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary
                )
            } else {
                // A non-null error switches the label to the wording that keeps the draft and
                // retries.
                Text(if (state.value.error == null) "发布动态" else "保留草稿并重试")
            }
        }
    }
}
