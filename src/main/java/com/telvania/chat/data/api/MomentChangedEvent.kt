package com.telvania.chat.data.api

/**
 * Identifies a changed moment by id, with an action string.
 */
data class MomentChangedEvent(
    val momentId: String = "",
    val action: String = "",
)
