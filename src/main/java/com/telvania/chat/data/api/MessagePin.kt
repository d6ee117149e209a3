/*
 * Records a pinned message, the user who pinned it and the pin time as text.
 */
package com.telvania.chat.data.api

data class MessagePin(
    val message: Message = Message(),
    val pinnedBy: PublicUser = PublicUser(),
    val pinnedAt: String = "",
)
