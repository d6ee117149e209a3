/*
 * Each group invitation received triggers a full invitations refresh, and the contents of the
 * emitted invitation itself are not read.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.GroupInvitation

import kotlinx.coroutines.flow.FlowCollector

internal class InvitationCollector(private val viewModel: MainViewModel) : FlowCollector<GroupInvitation> {
    override suspend fun emit(value: GroupInvitation) {
        viewModel.refreshInvitations()
    }
}
