/*
 * Holds one meeting participant's identity, display name, speaking flag and optional video track.
 */
package com.telvania.chat.meeting

import io.livekit.android.room.track.VideoTrack

data class MeetingMediaParticipant(
    val identity: String,
    val name: String,
    val speaking: Boolean = false,
    val videoTrack: VideoTrack? = null,
)
