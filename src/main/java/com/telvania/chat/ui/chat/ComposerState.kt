/*
 * Tracks which message is being replied to or edited; null means none.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.MessageEntity

data class ComposerState(
    val replyTo: MessageEntity? = null,
    val editing: MessageEntity? = null,
)
