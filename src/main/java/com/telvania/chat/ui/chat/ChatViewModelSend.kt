/*
 * Sends a new text message or edits an existing one through the repository, then resets the
 * composer and mention state if the call succeeds.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.util.userMessage

private suspend fun ChatViewModel.sendMessage(
    editing: MessageEntity?,
    text: String,
    replyTo: MessageEntity?,
    mentions: List<String>,
    mentionAll: Boolean,
    success: () -> Unit,
) {
    val outcome = runCatching {
        if (editing != null) {
            repository.edit(editing, text)
        } else {
            repository.sendText(conversationId, text, replyTo, mentions, mentionAll)
            // This yields Unit so that both branches return Unit, whatever sendText returns.
            Unit
        }
    }
    if (outcome.isSuccess) {
        // Slow mode starts only after a NEW message is accepted.
        if (editing == null) startLocalSlowMode()
        _composer.value = ComposerState()
        mentionIds.clear()
        mentionAllRequested = false
        success()
    }
    // On failure, the composer and mention state stay as they were and only _error is set.
    outcome.exceptionOrNull()?.let { _error.value = it.userMessage() }
}
