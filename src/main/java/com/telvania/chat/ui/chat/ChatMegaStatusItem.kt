/*
 * Renders the mega conversation's status card as the body of a lazy-list item. Every dynamic value
 * is read from a Compose State holder inside invoke, so the card recomposes whenever any of them
 * changes. When there is no sync state yet, both synced and observed sequence numbers fall back to
 * 0.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.MessageHotspot

internal class ChatMegaStatusItem(
    internal val mega: Conversation,
    internal val viewModel: ChatViewModel,
    internal val hotspotsState: androidx.compose.runtime.State<List<MessageHotspot>>,
    internal val hotspotWindowSecondsState: androidx.compose.runtime.State<Long>,
    internal val megaSyncStateState: androidx.compose.runtime.State<com.telvania.chat.data.local.MegaSyncStateEntity?>,
    internal val historySyncingState: androidx.compose.runtime.State<Boolean>,
) : (@Composable (LazyItemScope) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        MegaStatusCard(
            mega = mega,
            hotspots = hotspotsState.value,
            hotspotWindowSeconds = hotspotWindowSecondsState.value,
            syncedSeq = megaSyncStateState.value?.syncedSeq ?: 0L,
            observedLatestSeq = megaSyncStateState.value?.observedLatestSeq ?: 0L,
            historySyncing = historySyncingState.value,
            onSyncMore = remember(viewModel) {
                // The remember block is keyed on viewModel, so every recomposition passes the same
                // function reference and only creates a new one if the view model instance
                // changes.
                viewModel::syncCompleteHistory
            }
        )
    }
}
