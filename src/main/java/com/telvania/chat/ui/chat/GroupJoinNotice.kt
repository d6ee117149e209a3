/*
 * Join notice text that buildChatTimeline places after message afterId, else relative to afterSeq.
 */
package com.telvania.chat.ui.chat

data class GroupJoinNotice(
    val id: String,
    val text: String,
    val afterId: String?,
    val afterSeq: Long,
)
