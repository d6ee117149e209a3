/*
 * Holds one stored account: its user, its token pair with their Iv fields, and the access-token
 * expiry, each defaulting to empty.
 */
package com.telvania.chat.data.local

import com.telvania.chat.data.api.User

internal data class StoredAccount(
    val user: User = User(),
    val accessToken: String = "",
    val accessTokenIv: String = "",
    val refreshToken: String = "",
    val refreshTokenIv: String = "",
    val accessTokenExpiresAt: String = ""
)
