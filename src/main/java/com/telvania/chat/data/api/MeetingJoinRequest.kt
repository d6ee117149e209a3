/*
 * Body for the join and refresh calls, holding an optional password that defaults to null.
 */
package com.telvania.chat.data.api

data class MeetingJoinRequest(
    val password: String? = null
)
