/*
 * Describes one login attempt: success flag, reason, optional device, IP and user agent, and
 * creation time.
 */
package com.telvania.chat.data.api

data class LoginRecord(
    val id: String = "",
    val success: Boolean = false,
    val reason: String = "",
    val deviceName: String? = null,
    val ipAddress: String? = null,
    val userAgent: String? = null,
    val createdAt: String = "",
)
