/*
 * Stateless decision helpers for a meeting session. They map a join response to a phase, decide
 * manager rights and recording consent, tell when to disconnect, and schedule a refresh ahead of
 * an expiry time.
 */
package com.telvania.chat.meeting

import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingJoinResponse
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.RecordingConsent

import java.time.Duration
import java.time.Instant

object MeetingStateMachine {
    /**
     * Any status other than the three known ones ends the meeting.
     */
    fun phaseForJoin(response: MeetingJoinResponse): MeetingPhase = when (response.status) {
        "READY" -> MeetingPhase.CONNECTING
        "WAITING" -> MeetingPhase.WAITING_ROOM
        "CONSENT_REQUIRED" -> MeetingPhase.CONSENT_REQUIRED
        else -> MeetingPhase.ENDED
    }

    /**
     * The host is always a manager, and a co-host counts only while approved. A null meeting or
     * user id grants no rights.
     */
    fun isManager(meeting: Meeting?, participants: List<MeetingParticipant>, userId: String?): Boolean {
        if (meeting == null || userId == null) return false
        return meeting.host.id == userId ||
            participants.any { it.user.id == userId && it.role == "CO_HOST" && it.status == "APPROVED" }
    }

    fun allParticipantsConsented(
        participants: List<MeetingParticipant>,
        consents: List<RecordingConsent>,
        recordingId: String? = null,
    ): Boolean {
        val approved = participants.filter { it.status == "APPROVED" }
        // With no approved participants the result is false, not a vacuous true.
        if (approved.isEmpty()) return false
        // A null recordingId accepts granted consents tied to any recording.
        val consented = consents
            .filter { it.status == "GRANTED" && (recordingId == null || it.recordingId == recordingId) }
            .map { it.user.id }
            .toSet()
        return approved.all { it.user.id in consented }
    }

    /**
     * A null self never forces a disconnect on its own. Only a rejected or removed status does.
     */
    fun shouldDisconnect(occurrence: MeetingOccurrence?, self: MeetingParticipant?): Boolean =
        occurrence == null ||
            occurrence.locked ||
            occurrence.status != "SCHEDULED" ||
            self?.status in setOf("REJECTED", "REMOVED")

    /**
     * Aims one minute before expiry, clamped to 5 s to 15 min. For example, expiry in 10 min gives
     * 540000 ms, in 30 s gives 5000, in 1 h gives 900000, and an unparsable time gives 5000.
     */
    fun refreshDelayMillis(expiresAt: String, now: Instant = Instant.now()): Long {
        val delay = runCatching { Instant.parse(expiresAt).toEpochMilli() - now.toEpochMilli() - Duration.ofSeconds(60).toMillis() }
            .getOrDefault(5_000)
        return delay.coerceIn(5_000, 15 * 60 * 1_000L)
    }
}
