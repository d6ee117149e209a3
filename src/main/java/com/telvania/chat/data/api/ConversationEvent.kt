/*
 * Wraps one whole conversation; unlike its siblings, it has no defaults.
 */
package com.telvania.chat.data.api

data class ConversationEvent(val conversation: Conversation)
