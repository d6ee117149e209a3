/*
 * Describes one published client build; every field has a default, so a release can be built with
 * no arguments, and versionCode and sha512 may be null.
 */
package com.telvania.chat.data.api

data class ClientRelease(
    val id: String = "",
    val platform: String = "ANDROID",
    val version: String = "",
    val versionCode: Long? = null,
    val artifactName: String = "",
    val size: String = "",
    val sha256: String = "",
    val sha512: String? = null,
    val status: String = "READY",
    val percentage: Int = 0,
    val whitelistUserIds: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
)
