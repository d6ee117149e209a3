package com.telvania.chat.data.api

/**
 * The current code of the authenticator, sent to turn two-factor on.
 */
data class TwoFactorCodeRequest(val code: String)
