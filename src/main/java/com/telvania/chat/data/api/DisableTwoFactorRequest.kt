/*
 * Request body that pairs a password with a code.
 */
package com.telvania.chat.data.api

data class DisableTwoFactorRequest(
    val password: String,
    val code: String
)
