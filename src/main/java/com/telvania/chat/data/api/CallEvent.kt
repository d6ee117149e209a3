/*
 * Wraps a single Call, which must always be supplied because it has no default.
 */
package com.telvania.chat.data.api

data class CallEvent(
    val call: Call
)
