package com.telvania.chat.data.api

/**
 * Request body carrying a password, which has no default.
 */
data class PasswordConfirmationRequest(
    val password: String,
)
