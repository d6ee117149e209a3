/*
 * Adds a join notice when a member joins this conversation, ignoring other conversations and any
 * notice id that is already present.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.GroupMemberJoinedEvent

import kotlinx.coroutines.flow.FlowCollector

internal class GroupJoinCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<GroupMemberJoinedEvent> {
    override suspend fun emit(value: GroupMemberJoinedEvent) {
        if (value.conversationId != viewModel.conversationId) return
        // The display name falls back to the username, then to a fixed default text, when each one
        // is blank.
        val name = value.displayName.ifBlank { value.username }.ifBlank { "新成员" }
        // Without a server eventId, a local id is built from userId and the incremented
        // joinNoticeSequence, so sequence 2 and user 7 give "join-7-3".
        val eventId = value.eventId ?: ("join-${value.userId}-${viewModel.joinNoticeSequence + 1}").also {
            viewModel.joinNoticeSequence += 1
        }
        // Anchor the notice after the newest message that already has a server sequence.
        val anchor = viewModel.messages.value.lastOrNull { it.seq > 0 }
        val current = viewModel._joinNotices.value
        if (current.none { it.id == eventId }) {
            viewModel._joinNotices.value = current + GroupJoinNotice(
                id = eventId,
                text = "$name 加入了群聊",
                afterId = anchor?.id,
                afterSeq = anchor?.seq ?: 0L,
            )
        }
    }
}
