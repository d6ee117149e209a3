/*
 * Wraps chat messages and group join notices in one sealed type so a timeline can list both, each
 * keyed by its wrapped item's id.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.MessageEntity

sealed interface ChatTimelineItem {
    val key: String

    data class MessageItem(val message: MessageEntity) : ChatTimelineItem {
        override val key: String
            get() = message.id
    }

    data class JoinNoticeItem(val notice: GroupJoinNotice) : ChatTimelineItem {
        override val key: String
            get() = notice.id
    }
}
