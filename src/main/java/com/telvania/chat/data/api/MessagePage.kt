/*
 * Holds one page of messages and whether more remain; the defaults give an empty page with hasMore
 * false.
 */
package com.telvania.chat.data.api

data class MessagePage(
    val items: List<Message> = emptyList(),
    val hasMore: Boolean = false,
)
