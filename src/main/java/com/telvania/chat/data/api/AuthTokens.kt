/*
 * Access and refresh tokens with expiry text; every field defaults to empty.
 */
package com.telvania.chat.data.api

data class AuthTokens(
    val accessToken: String = "",
    val refreshToken: String = "",
    val accessTokenExpiresAt: String = "",
)
