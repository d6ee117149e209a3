/*
 * Binds one member to a no-argument callback that, when invoked, stores that member in the shared
 * memberAction state.
 */
package com.telvania.chat.ui.groups

import androidx.compose.runtime.MutableState
import com.telvania.chat.data.api.ConversationMember

internal class GroupDetailMemberAction(
    private val member: ConversationMember,
    private val memberAction: MutableState<ConversationMember>,
) : () -> Unit {
    override fun invoke() {
        memberAction.value = member
    }
}
