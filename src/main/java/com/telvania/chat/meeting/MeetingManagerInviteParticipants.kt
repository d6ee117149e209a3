package com.telvania.chat.meeting

import com.telvania.chat.data.api.InviteMeetingParticipantsRequest

internal suspend fun MeetingManager.inviteParticipants(userIds: List<String>, role: String) {
    if (userIds.isNotEmpty()) api.inviteParticipants(
        ids().first,
        ids().second,
        InviteMeetingParticipantsRequest(userIds, role)
    )
    // The directory is refreshed even when userIds is empty and no invite is sent.
    refreshDirectory(generation)
}
