package com.telvania.chat.data.local

/** The username and password that "remember password" keeps for the sign-in form. */
data class RememberedCredentials(
    val username: String,
    val password: String,
)
