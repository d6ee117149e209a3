/*
 * Describes one user inviting another into a conversation; every field has a default, with status
 * starting as PENDING.
 */
package com.telvania.chat.data.api

data class GroupInvitation(
    val id: String = "",
    val conversation: InvitationConversation = InvitationConversation(),
    val inviter: PublicUser = PublicUser(),
    val invitee: PublicUser = PublicUser(),
    val status: String = "PENDING",
    val createdAt: String = ""
)
