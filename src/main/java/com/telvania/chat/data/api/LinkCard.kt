/*
 * Holds a link's URL and title, both empty strings by default.
 */
package com.telvania.chat.data.api

data class LinkCard(
    val url: String = "",
    val title: String = "",
)
