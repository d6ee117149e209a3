/*
 * Holds one moment post: its author, text, images, like and comment counts, and loaded comments.
 * Every field has a default.
 */
package com.telvania.chat.data.api

data class Moment(
    val id: String = "",
    val author: PublicUser = PublicUser(),
    val text: String? = null,
    val images: List<Attachment> = emptyList(),
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val likedByMe: Boolean = false,
    val comments: List<MomentComment> = emptyList(),
    val createdAt: String = "",
)
