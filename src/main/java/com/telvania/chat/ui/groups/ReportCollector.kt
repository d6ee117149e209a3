/*
 * Reacts to reports on the view model's conversation by reloading governance data, but only when
 * canManage allows it for the current user.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.ConversationReport
import kotlinx.coroutines.flow.FlowCollector

internal class ReportCollector(private val vm: GroupDetailViewModel) : FlowCollector<ConversationReport> {
    override suspend fun emit(r: ConversationReport) {
        if (r.conversationId != vm.id) return
        if (vm.canManage(vm._state.value.conversation, vm._state.value.meId)) vm.loadGovernance()
    }
}
