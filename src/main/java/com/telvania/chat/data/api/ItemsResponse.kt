/*
 * Wraps a list of items of any type, defaulting to an empty list.
 */
package com.telvania.chat.data.api

data class ItemsResponse<T>(
    val items: List<T> = emptyList()
)
