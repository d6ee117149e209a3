/*
 * Returns the group invitations list straight from the view model's repository call.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.GroupInvitation

internal class InvitationsFetcher(private val viewModel: MainViewModel) {
    suspend operator fun invoke(): List<GroupInvitation> = viewModel.repository.invitations()
}
