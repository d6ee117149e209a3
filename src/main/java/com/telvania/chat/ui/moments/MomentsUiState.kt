package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

/** state of the moments timeline + its liking/deleting keys. */
data class MomentsUiState(
    val items: List<Moment> = emptyList(),
    /** cursor for the next page, or null. */
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    /** moment ids whose like call is in flight. */
    val likingIds: Set<String> = emptySet(),
    val deletingIds: Set<String> = emptySet(),
    /** the open comment state, or null. */
    val comments: MomentCommentsState? = null,
    val error: String? = null,
)
