package com.telvania.chat.data.api

/**
 * Names the user that a ban or deactivation event is about.
 */
data class UserEvent(val userId: String = "")
