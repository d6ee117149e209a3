package com.telvania.chat.ui.main

import com.telvania.chat.data.api.GroupInvitation

/**
 * Fetches group invitations with the "incoming" filter; the result comes back through attempt.
 */
internal suspend fun MainViewModel.refreshInvitations(): Result<List<GroupInvitation>> =
    attempt { repository.invitations("incoming") }
