/*
 * Checks filterConversations and totalConversationUnread on five conversations. Apart from the
 * plain one, each carries one of these flags: pinned, muted, hidden or archived.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Conversation
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationFilterTest {
    private val plain = Conversation(id = "plain", unreadCount = 2)
    private val pinned = Conversation(id = "pinned", pinnedAt = "2026-01-01T00:00:00Z")
    private val muted = Conversation(id = "muted", unreadCount = 5, doNotDisturb = true)
    private val hidden = Conversation(id = "hidden", unreadCount = 1, hiddenAt = "2026-01-01T00:00:00Z")
    private val archived = Conversation(id = "archived", unreadCount = 3, archivedAt = "2026-01-01T00:00:00Z")
    private val all = listOf(plain, pinned, muted, hidden, archived)

    @Test
    fun filtersPinFirstAndTheBadgeCountsWhatTheListShows() {
        fun ids(filter: ConversationFilter) = filterConversations(all, filter).map { it.id }
        // ALL leaves out the hidden and archived conversations, puts the pinned one first, and
        // still shows the muted one.
        assertEquals(listOf("pinned", "plain", "muted"), ids(ConversationFilter.ALL))
        // UNREAD keeps the muted conversation, which has unread messages, but not the pinned one,
        // which has none.
        assertEquals(listOf("plain", "muted"), ids(ConversationFilter.UNREAD))
        assertEquals(listOf("archived"), ids(ConversationFilter.ARCHIVED))
        assertEquals(listOf("hidden"), ids(ConversationFilter.HIDDEN))
        // 2 is the plain conversation's own count. The muted 5, hidden 1 and archived 3 add
        // nothing.
        assertEquals(2, totalConversationUnread(all))
    }
}
