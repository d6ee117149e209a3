/*
 * Records a report by one user, optionally naming a subject, conversation or message.
 */
package com.telvania.chat.data.api

import com.google.gson.JsonElement

/**
 * Every field has a default, status starts as PENDING, and metadata keeps values as raw
 * JsonElement trees.
 */
data class ConversationReport(
    val id: String = "",
    val reporter: PublicUser = PublicUser(),
    val subject: PublicUser? = null,
    val conversationId: String? = null,
    val messageId: String? = null,
    val reasonCode: String = "",
    val details: String? = null,
    val metadata: Map<String, JsonElement>? = null,
    val status: String = "PENDING",
    val handledBy: PublicUser? = null,
    val handledAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
)
