/*
 * Three independent flags describing a device permission outcome, all false by default.
 */
package com.telvania.chat.meeting

data class DevicePermissionState(
    val granted: Boolean = false,
    val denied: Boolean = false,
    val permanentlyDenied: Boolean = false
)
