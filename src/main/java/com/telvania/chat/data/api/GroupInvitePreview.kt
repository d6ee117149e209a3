/*
 * Gives a group's title, an optional avatar URL and its member count, which defaults to zero.
 */
package com.telvania.chat.data.api

data class GroupInvitePreview(
    val title: String = "",
    val avatarUrl: String? = null,
    val memberCount: Int = 0,
)
