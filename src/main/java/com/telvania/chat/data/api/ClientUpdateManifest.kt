package com.telvania.chat.data.api

/**
 * Defaults to no release, no downloadUrl and channel "NONE".
 */
data class ClientUpdateManifest(
    val release: ClientRelease? = null,
    val downloadUrl: String? = null,
    val channel: String = "NONE",
)
