/*
 * Carries a required grant token for a meeting, plus an optional password that stays null when not
 * supplied.
 */
package com.telvania.chat.data.api

data class MeetingTokenRequest(
    val grantToken: String,
    val password: String? = null,
)
