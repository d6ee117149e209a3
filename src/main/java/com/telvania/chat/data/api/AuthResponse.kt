/*
 * Pairs access and refresh tokens and expiry text with a User, all defaulted.
 */
package com.telvania.chat.data.api

data class AuthResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val accessTokenExpiresAt: String = "",
    val user: User = User(),
)
