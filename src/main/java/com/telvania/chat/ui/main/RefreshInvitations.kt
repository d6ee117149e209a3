package com.telvania.chat.ui.main

import com.telvania.chat.data.api.GroupInvitation

/**
 * Fetches the group invitations addressed to the user; the result comes back through attempt.
 */
internal suspend fun MainViewModel.refreshInvitations(): Result<List<GroupInvitation>> =
    attempt { repository.invitations() }
