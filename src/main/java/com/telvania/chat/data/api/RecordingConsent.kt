/*
 * A user's consent record for a recording; every field has a default, and status starts as
 * PENDING.
 */
package com.telvania.chat.data.api

data class RecordingConsent(
    val id: String = "",
    val recordingId: String = "",
    val user: PublicUser = PublicUser(),
    val status: String = "PENDING",
    val respondedAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
)
