/*
 * Outgoing message payload in which clientMsgId and type are required, while text, attachment,
 * reply, mention and card fields default to null.
 */
package com.telvania.chat.data.api

data class SendMessageRequest(
    val clientMsgId: String,
    val type: String,
    val text: String? = null,
    val attachmentId: String? = null,
    val replyToId: String? = null,
    val mentionUserIds: List<String>? = null,
    val contactCardUserId: String? = null,
    val linkCardUrl: String? = null,
    val linkCardTitle: String? = null,
    val mentionAll: Boolean? = null,
)
