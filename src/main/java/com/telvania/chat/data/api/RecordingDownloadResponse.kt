/*
 * Carries a download URL and its expiry time as strings, both empty by default.
 */
package com.telvania.chat.data.api

data class RecordingDownloadResponse(
    val downloadUrl: String = "",
    val expiresAt: String = ""
)
