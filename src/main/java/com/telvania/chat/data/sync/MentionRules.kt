/*
 * Finds, filters and inserts @-mentions in message text, including the fixed ALL_TEXT mention,
 * whose id is "*".
 */
package com.telvania.chat.data.sync

import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.PublicUser

object MentionRules {
    const val ALL_ID = "*"
    const val ALL_TEXT = "@全体成员"

    // Matches "@username" only when not directly surrounded by word characters.
    fun contains(text: String, username: String): Boolean {
        // Escaping makes the username match literally, so "a.b" does not match "@axb".
        val name = Regex.escape(username)
        return Regex("(?<!\\w)@$name(?!\\w)").containsMatchIn(text)
    }

    fun containsAll(text: String): Boolean = text.contains(ALL_TEXT)

    fun resolve(
        text: String,
        members: List<ConversationMember>,
        selectedIds: Set<String>,
    ): List<String> {
        // Keeps only selected members whose @username still appears in the text, so a mention
        // deleted after selection is dropped.
        return members
            .filter { it.user.id in selectedIds && contains(text, it.user.username) }
            .map { it.user.id }
            .distinct()
    }

    fun append(text: String, user: PublicUser): String {
        // A space is added only when the text does not already end in whitespace, so "hi" becomes
        // "hi @bob ".
        val separator = if (text.isEmpty() || text.last().isWhitespace()) "" else " "
        return "$text$separator@${user.username} "
    }

    fun appendAll(text: String): String {
        val separator = if (text.isEmpty() || text.last().isWhitespace()) "" else " "
        return "$text$separator$ALL_TEXT "
    }
}
