/*
 * Carries one app update's version, size, sha256 string, optional notes, download URL and force
 * flag.
 */
package com.telvania.chat.update

/**
 * Omitted downloadUrl is built by UpdateEndpoint.apk from a fixed server; forceUpdate defaults to
 * false.
 */
data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val releaseNotes: String? = null,
    val downloadUrl: String = UpdateEndpoint.apk("https://app-server.example"),
    val forceUpdate: Boolean = false,
)
