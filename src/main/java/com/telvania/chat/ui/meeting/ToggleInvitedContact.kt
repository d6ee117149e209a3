/*
 * A reusable click handler that toggles the contact's user id in the shared invited set, removing
 * the id if present and adding it otherwise.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.runtime.MutableState

import com.telvania.chat.data.api.Contact

internal class ToggleInvitedContact(
    private val contact: Contact,
    private val invitedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        invitedIds.value =
            if (contact.user.id in invitedIds.value) invitedIds.value - contact.user.id else invitedIds.value + contact.user.id
    }
}
