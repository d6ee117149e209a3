/*
 * Reacts to abuse cases for the view model's conversation by reloading governance data, but only
 * when canManage allows it for the current user.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.AbuseCase
import kotlinx.coroutines.flow.FlowCollector

internal class AbuseCollector(private val vm: GroupDetailViewModel) : FlowCollector<AbuseCase> {
    override suspend fun emit(ac: AbuseCase) {
        if (ac.conversationId != vm.id) return
        if (vm.canManage(vm._state.value.conversation, vm._state.value.meId)) vm.loadGovernance()
    }
}
