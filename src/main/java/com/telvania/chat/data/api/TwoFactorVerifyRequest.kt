/*
 * Pairs a two-factor challenge token, as held by TwoFactorChallenge, with a code to verify.
 */
package com.telvania.chat.data.api

data class TwoFactorVerifyRequest(
    val challengeToken: String,
    val code: String,
)
