package com.telvania.chat.data.api

/**
 * Defaults to no release, no downloadUrl and channel "NONE". forceUpdate marks a release that the
 * caller's version must install to go on (AppUpdateInfo.forceUpdate).
 */
data class ClientUpdateManifest(
    val release: ClientRelease? = null,
    val downloadUrl: String? = null,
    val channel: String = "NONE",
    val forceUpdate: Boolean = false,
)
