/*
 * Only reasonCode is required; messageId, subjectId and details default to null.
 */
package com.telvania.chat.data.api

data class CreateConversationReportRequest(
    val messageId: String? = null,
    val subjectId: String? = null,
    val reasonCode: String,
    val details: String? = null,
)
