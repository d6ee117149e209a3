/*
 * Pairs the current password with its replacement for a password change.
 */
package com.telvania.chat.data.api

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
)
