/*
 * Holds one immutable snapshot of a meeting session, combining server-side meeting data, the
 * lifecycle phase, live media tracks and call controls with transient busy, error and message
 * feedback.
 */
package com.telvania.chat.meeting

import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.MeetingRecording
import com.telvania.chat.data.api.RecordingConsent
import com.telvania.chat.data.api.RecordingDownloadResponse
import io.livekit.android.room.track.VideoTrack

/**
 * Every field has a default, so ActiveMeetingState() describes no meeting: IDLE phase, empty
 * lists, unmuted, and camera and speaker on.
 */
data class ActiveMeetingState(
    val meeting: Meeting? = null,
    val occurrence: MeetingOccurrence? = null,
    val phase: MeetingPhase = MeetingPhase.IDLE,
    val participants: List<MeetingParticipant> = emptyList(),
    val recordings: List<MeetingRecording> = emptyList(),
    val consents: List<RecordingConsent> = emptyList(),
    val localVideoTrack: VideoTrack? = null,
    val remoteMedia: List<MeetingMediaParticipant> = emptyList(),
    val muted: Boolean = false,
    val cameraEnabled: Boolean = true,
    val speakerOn: Boolean = true,
    val rttMs: Double? = null,
    val expiresAt: String? = null,
    val recordingId: String? = null,
    val playback: RecordingDownloadResponse? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null
) {
    /**
     * True for every phase except IDLE and ENDED, so any other phase counts as a live meeting.
     */
    val active: Boolean get() = phase != MeetingPhase.IDLE && phase != MeetingPhase.ENDED
}
