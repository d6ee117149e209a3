/*
 * Holds a group invite path together with the time it was created.
 */
package com.telvania.chat.data.api

data class GroupInviteLink(
    val invitePath: String = "",
    val createdAt: String = "",
)
