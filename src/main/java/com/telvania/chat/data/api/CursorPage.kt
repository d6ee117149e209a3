/*
 * One page of items, with a cursor and a flag for fetching more.
 */
package com.telvania.chat.data.api

data class CursorPage<T>(
    val items: List<T> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false
)
