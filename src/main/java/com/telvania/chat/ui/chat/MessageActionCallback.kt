/*
 * Holds one message's data and handlers so a no-argument callback can later pass them all to
 * handleMessageAction.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.Message
import com.telvania.chat.data.local.MessageEntity

class MessageActionCallback(
    private val entity: MessageEntity,
    private val isEditable: Boolean,
    private val onEdit: () -> Unit,
    private val message: Message,
    private val onDelete: () -> Unit,
    private val onSelect: (Message) -> Unit,
    private val onOpen: () -> Unit,
) : Function0<Unit> {
    /**
     * Each call passes the same captured values, in constructor order, so the action always
     * targets this message.
     */
    override fun invoke() {
        handleMessageAction(entity, isEditable, onEdit, message, onDelete, onSelect, onOpen)
    }
}
