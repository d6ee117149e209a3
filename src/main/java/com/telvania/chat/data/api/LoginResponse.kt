/*
 * Every field has a default: nullable tokens, expiry times and user, plus a two-factor flag
 * (false) and its challenge token.
 */
package com.telvania.chat.data.api

data class LoginResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpiresAt: String? = null,
    val user: User? = null,
    val twoFactorRequired: Boolean = false,
    val challengeToken: String? = null,
    val expiresAt: String? = null
)
