/*
 * Holds a two-factor challenge: its token and its expiry time, stored as a plain string.
 */
package com.telvania.chat.data.api

data class TwoFactorChallenge(
    val challengeToken: String,
    val expiresAt: String,
)
