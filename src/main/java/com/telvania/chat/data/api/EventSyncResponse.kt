/*
 * Batch of persisted events, with an id to resume after, a more-results flag and a reset flag.
 */
package com.telvania.chat.data.api

data class EventSyncResponse(
    val items: List<PersistedUserEvent> = emptyList(),
    val nextAfterId: String = "",
    val hasMore: Boolean = false,
    val resetRequired: Boolean = false
)
