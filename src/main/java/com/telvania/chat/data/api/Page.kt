package com.telvania.chat.data.api

/**
 * One page of items; page, limit and total default to 1, 20, 0.
 */
data class Page<T>(
    val items: List<T> = emptyList(),
    val page: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
)
