/*
 * Conversation reference holding only an id and a title, both defaulting to empty strings.
 */
package com.telvania.chat.data.api

data class InvitationConversation(
    val id: String = "",
    val title: String = ""
)
