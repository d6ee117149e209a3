/*
 * Carries a two-factor setup secret and its otpauth URL, both defaulting to empty strings.
 */
package com.telvania.chat.data.api

data class TwoFactorSetupResponse(
    val secret: String = "",
    val otpauthUrl: String = "",
)
