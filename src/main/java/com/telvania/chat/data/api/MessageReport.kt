/*
 * Holds a report with a category, description and timestamps; status starts as PENDING, and
 * messageId may be null.
 */
package com.telvania.chat.data.api

data class MessageReport(
    val id: String = "",
    val messageId: String? = null,
    val category: String = "",
    val description: String = "",
    val status: String = "PENDING",
    val createdAt: String = "",
    val updatedAt: String = "",
)
