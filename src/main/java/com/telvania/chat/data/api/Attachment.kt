/*
 * Describes a file with optional media dimensions and duration; every field has a default, so
 * no-argument construction works.
 */
package com.telvania.chat.data.api

data class Attachment(
    val id: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val size: Long = 0L,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val createdAt: String = "",
    val downloadUrl: String = "",
)
