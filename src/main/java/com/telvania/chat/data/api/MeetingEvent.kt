/*
 * Wraps one meeting as an event payload; the default Meeting() lets it be built empty.
 */
package com.telvania.chat.data.api

data class MeetingEvent(
    val meeting: Meeting = Meeting()
)
