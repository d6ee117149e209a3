/*
 * Mirrors the locally stored conversation into the view model's state, replacing both the
 * conversation and the group policy derived from it in a single state update.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.local.ConversationEntity
import com.telvania.chat.data.local.toApi
import kotlinx.coroutines.flow.FlowCollector

// ── collector classes ─────────────────────────────────────────────────────

internal class ConversationCollector(private val vm: GroupDetailViewModel) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(c: ConversationEntity?) {
        // A null entity leaves the previous state untouched rather than clearing it.
        val conv = c?.toApi() ?: return
        vm._state.value = vm._state.value.copy(conversation = conv, policy = conv.toGroupPolicy())
    }
}
