/*
 * Names an action on a meeting participant, paired with a required revision.
 */
package com.telvania.chat.data.api

data class UpdateMeetingParticipantRequest(
    val action: String,
    val revision: Int,
)
