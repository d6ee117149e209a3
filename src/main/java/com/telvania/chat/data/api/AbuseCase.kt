/*
 * Holds one abuse case; every field has a default, so it can be built without arguments, and
 * status starts as OPEN.
 */
package com.telvania.chat.data.api

import com.google.gson.JsonElement

data class AbuseCase(
    val id: String = "",
    val subject: PublicUser? = null,
    val conversationId: String? = null,
    val messageId: String? = null,
    val reportId: String? = null,
    val ruleCode: String = "",
    val status: String = "OPEN",
    val riskScore: Double? = null,
    val metadata: Map<String, JsonElement>? = null,
    val handledBy: PublicUser? = null,
    val handledAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
)
