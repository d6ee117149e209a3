package com.telvania.chat.data.api

/**
 * One comment on a moment, linked to it by momentId.
 */
data class MomentComment(
    val id: String = "",
    val momentId: String = "",
    val author: PublicUser = PublicUser(),
    val text: String = "",
    val createdAt: String = "",
)
