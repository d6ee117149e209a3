/*
 * Holds an error code and message, both defaulting to empty strings.
 */
package com.telvania.chat.data.api

data class CallErrorEvent(
    val code: String = "",
    val message: String = ""
)
