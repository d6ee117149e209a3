/*
 * Describes one device session with network and timing details; omitted text fields default to
 * empty or null.
 */
package com.telvania.chat.data.api

data class DeviceSession(
    val id: String = "",
    val familyId: String = "",
    val deviceName: String? = null,
    val ipAddress: String? = null,
    val userAgent: String? = null,
    val createdAt: String = "",
    val lastUsedAt: String = "",
    val current: Boolean = false
)
