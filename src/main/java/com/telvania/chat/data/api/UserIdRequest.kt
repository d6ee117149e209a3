package com.telvania.chat.data.api

/**
 * Names the user that a contact, direct chat or group transfer is about.
 */
data class UserIdRequest(val userId: String)
