/*
 * Carries the refresh token, which has no default and so must always be supplied.
 */
package com.telvania.chat.data.api

data class RefreshRequest(val refreshToken: String)
