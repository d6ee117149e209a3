/*
 * Registration payload where only the password is required and other fields default to null.
 */
package com.telvania.chat.data.api

data class RegisterRequest(
    val username: String? = null,
    val password: String,
    val displayName: String? = null,
    val referralCode: String? = null,
    val phone: String? = null,
)
