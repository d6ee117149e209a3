/*
 * Carries a meeting revision number as a required Int with no default value.
 */
package com.telvania.chat.data.api

data class MeetingRevisionRequest(
    val revision: Int,
)
