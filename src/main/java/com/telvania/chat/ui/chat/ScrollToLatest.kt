/*
 * Scrolls the chat list to its newest entry when the timeline has items, then marks the
 * conversation read even when the timeline is empty.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToLatest(chatTimeline: List<ChatTimelineItem>, listState: LazyListState, viewModel: ChatViewModel, hasMoreState: State<Boolean>, initialScrollPendingState: MutableState<Boolean>) {
    if (chatTimeline.isNotEmpty()) {
        // One extra slot when the "load more" item is shown
        val targetIndex = chatTimeline.lastIndex + if (hasMoreState.value) 1 else 0
        // The first scroll jumps instantly and clears the pending flag; later scrolls animate.
        if (!initialScrollPendingState.value) {
            listState.animateScrollToItem(targetIndex)
        } else {
            listState.scrollToItem(targetIndex)
            initialScrollPendingState.value = false
        }
    }
    viewModel.markRead()
}
