/*
 * Immutable auth-screen snapshot: mode, progress, pending two-factor challenge, error text and
 * success flag.
 */
package com.telvania.chat.ui.auth

import com.telvania.chat.data.api.TwoFactorChallenge

data class AuthState(
    val register: Boolean = false,
    val busy: Boolean = false,
    val challenge: TwoFactorChallenge? = null,
    val error: String? = null,
    val authenticated: Boolean = false,
)
