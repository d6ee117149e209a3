/*
 * Credentials held for a login that is awaiting a two-factor code.
 */
package com.telvania.chat.ui.auth

internal data class PendingLogin(
    val username: String,
    val password: String,
    val rememberPassword: Boolean,
)
