/*
 * Immutable snapshot of one moment's comment list: loaded items, paging cursor, in-progress flags
 * and an error message.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.MomentComment

/**
 * deletingIds is a set, so several comments can be marked as deleting at the same time.
 */
data class MomentCommentsState(
    val momentId: String,
    val items: List<MomentComment> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val deletingIds: Set<String> = emptySet(),
    val error: String? = null
)
