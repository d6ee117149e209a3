/*
 * Shows the composer's chosen images as one horizontal row spaced 10 dp apart, with each thumbnail
 * wired to view-model calls that move or remove it by URI. The image list and the publishing flag
 * come from the shared composer state each time the row recomposes.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

private class MomentComposerImageItem(
    private val state: State<MomentComposerState>,
    private val viewModel: MomentComposerViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        LazyRow(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by URI string lets a moved image keep its item identity. With three images,
            // index 0 gets no left move and index 2 no right move, and all controls turn off while
            // publishing.
            itemsIndexed(
                items = state.value.images,
                key = { _, image -> image.uri.toString() }
            ) { index, image ->
                ComposerImage(
                    image.uri,
                    index > 0,
                    index < state.value.images.lastIndex,
                    !state.value.publishing,
                    onMoveLeft = { viewModel.moveImage(image.uri, -1) },
                    onMoveRight = { viewModel.moveImage(image.uri, 1) },
                    onRemove = { viewModel.removeImage(image.uri) }
                )
            }
        }
    }
}
