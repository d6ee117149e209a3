/*
 * Event wrapper around a single GroupInvitation, which must be supplied because it has no default.
 */
package com.telvania.chat.data.api

data class InvitationEvent(
    val invitation: GroupInvitation
)
