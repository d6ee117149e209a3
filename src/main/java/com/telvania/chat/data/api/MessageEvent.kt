package com.telvania.chat.data.api

/**
 * Carries the message of a message event; an absent message reads as an empty one.
 */
data class MessageEvent(val message: Message = Message())
