/*
 * Refreshes the view model's join requests whenever a request arrives for its conversation;
 * requests for other conversations are ignored.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.GroupJoinRequest
import kotlinx.coroutines.flow.FlowCollector

internal class JoinRequestCollector(private val vm: GroupDetailViewModel) : FlowCollector<GroupJoinRequest> {
    override suspend fun emit(req: GroupJoinRequest) {
        if (req.conversationId == vm.id) vm.refreshJoinRequests()
    }
}
