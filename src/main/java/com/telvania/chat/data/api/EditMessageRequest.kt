package com.telvania.chat.data.api

/**
 * The new text of an edited message.
 */
data class EditMessageRequest(val text: String)
