/*
 * Groups a salt, a verifier and an iteration count as one stored value.
 */
package com.telvania.chat.data.local

data class AppLockCredentials(
    val salt: String,
    val verifier: String,
    val iterations: Int,
)
