package com.telvania.chat.data.api

/**
 * The text of a new comment on a moment.
 */
data class CreateMomentCommentRequest(val text: String)
