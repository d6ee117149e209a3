// Stand-in of the chat backend, which can't be had here: scheduled meetings (MeetingApiService) with
// their recurrence expanded into occurrences, invitations and roles, the join through the waiting
// room and recording consent, LiveKit tokens, locking, cloud recordings, and the network probe.
// Changes go out as meeting.updated, meeting.occurrence.updated, meeting.participant.updated,
// meeting.recording.updated and meeting.recording-consent.updated events. No media server stands
// behind it: a token names the stand-in's own address, which stubs/livekit accepts.
package com.telvania.chat.stub.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.telvania.chat.data.api.CreateMeetingRecordingResponse
import com.telvania.chat.data.api.CreateMeetingRequest
import com.telvania.chat.data.api.InviteMeetingParticipantsRequest
import com.telvania.chat.data.api.ItemsResponse
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingJoinRequest
import com.telvania.chat.data.api.MeetingJoinResponse
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingOccurrencePage
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.MeetingRecording
import com.telvania.chat.data.api.MeetingRevisionRequest
import com.telvania.chat.data.api.MeetingTokenRequest
import com.telvania.chat.data.api.MeetingTokenResponse
import com.telvania.chat.data.api.Page
import com.telvania.chat.data.api.RecordingConsent
import com.telvania.chat.data.api.RecordingDownloadResponse
import com.telvania.chat.data.api.UpdateMeetingOccurrenceRequest
import com.telvania.chat.data.api.UpdateMeetingParticipantRequest
import com.telvania.chat.data.api.UpdateRecordingConsentRequest
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class MeetingRecord(var meeting: Meeting, var passwordHash: String?) {
    /** Who the series invited when it was created; occurrences added by a later edit invite them too. */
    val invitees = LinkedHashSet<String>()
    val occurrences = LinkedHashMap<String, OccurrenceRecord>()
}

class OccurrenceRecord(var occurrence: MeetingOccurrence) {
    /** By participant id. */
    val participants = LinkedHashMap<String, MeetingParticipant>()
    val recordings = LinkedHashMap<String, RecordingRecord>()

    fun participantOf(userId: String): MeetingParticipant? = participants.values.firstOrNull { it.user.id == userId }
}

class RecordingRecord(var recording: MeetingRecording) {
    /** By user id. */
    val consents = LinkedHashMap<String, RecordingConsent>()
}

/** A grant from a READY join: one exchange for a LiveKit token, by this user, before it expires. */
class MeetingGrant(val userId: String, val occurrenceId: String, val expiresAt: Instant)

/** The meetings' state; Backend.meetings holds it. */
class MeetingStore {
    val meetings = LinkedHashMap<String, MeetingRecord>()
    val grants = HashMap<String, MeetingGrant>()
    var tokenLifetime: Duration = Duration.ofMinutes(10)
    val grantLifetime: Duration = Duration.ofMinutes(1)

    /**
     * How many bytes the probe's download answers with; null answers the size asked for, as it
     * should. Set, it stands for a server that ignores the asked size.
     */
    var probeDownloadBytes: Int? = null

    fun clear() {
        meetings.clear()
        grants.clear()
        tokenLifetime = Duration.ofMinutes(10)
        probeDownloadBytes = null
    }

    companion object {
        /** A series is expanded into at most this many occurrences. */
        const val MAX_OCCURRENCES = 12
        const val MAX_PROBE_BYTES = 64 * 1024
        val ROLES = setOf("PARTICIPANT", "CO_HOST")
    }
}

fun Router.meetingRoutes() {
    get("/api/v1/meetings") { exchange ->
        val me = exchange.session.userId
        val page = exchange.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = exchange.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val visible = exchange.backend.meetings.meetings.values.filter { it.visibleTo(me) }.map { it.meeting }
        Page(visible.drop((page - 1) * limit).take(limit), page, limit, visible.size)
    }

    post("/api/v1/meetings") { exchange ->
        val backend = exchange.backend
        val me = exchange.user
        val body = exchange.body(CreateMeetingRequest::class.java)
        val title: String? = body.title
        val timeZone: String? = body.timeZone
        val localStartAt: String? = body.localStartAt
        val invited: List<String>? = body.participantIds
        val policy: String? = body.recordingPolicy
        val now = Instant.now().toString()
        val meeting = Meeting(
            id = UUID.randomUUID().toString(),
            host = me.publicUser,
            title = title?.trim()?.takeIf(String::isNotEmpty) ?: throw badRequest("Title is required"),
            durationMinutes = body.durationMinutes.takeIf { it in 1..1440 } ?: throw badRequest("Duration must be 1 to 1440 minutes"),
            timeZone = timeZone ?: throw badRequest("Time zone is required"),
            localStartAt = localStartAt ?: throw badRequest("Start time is required"),
            rrule = body.rrule?.takeIf(String::isNotBlank),
            hasPassword = !body.password.isNullOrBlank(),
            waitingRoomEnabled = body.waitingRoomEnabled,
            recordingPolicy = policy?.takeIf(String::isNotBlank) ?: "DISABLED",
            createdAt = now,
            updatedAt = now,
        )
        val starts = schedule(meeting)
        val record = MeetingRecord(meeting, body.password?.takeIf(String::isNotBlank)?.let(Secrets::hashPassword))
        invited.orEmpty().distinct().filter { it != me.user.id }.forEach { id ->
            if (id !in backend.users) throw badRequest("User not found")
            record.invitees += id
        }
        backend.meetings.meetings[meeting.id] = record
        backend.addOccurrences(record, starts)
        backend.meetingChanged(record)
        meeting
    }

    get("/api/v1/meetings/{meetingId}") { exchange -> exchange.visibleMeeting().meeting }

    // Three states per field: absent keeps it, null clears it (rrule, password), a value sets it.
    patch("/api/v1/meetings/{meetingId}") { exchange ->
        val backend = exchange.backend
        val record = exchange.hostedMeeting()
        val body = exchange.body(JsonObject::class.java)
        record.checkRevision(body.get("revision"))
        if (record.meeting.cancelledAt != null) throw conflict("Meeting series is cancelled")
        val old = record.meeting
        fun text(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString
        var updated = old.copy(
            title = text("title")?.trim()?.ifEmpty { throw badRequest("Title is required") } ?: old.title,
            durationMinutes = body.get("durationMinutes")?.asInt?.also { if (it !in 1..1440) throw badRequest("Duration must be 1 to 1440 minutes") }
                ?: old.durationMinutes,
            timeZone = text("timeZone") ?: old.timeZone,
            localStartAt = text("localStartAt") ?: old.localStartAt,
            rrule = if (body.has("rrule")) text("rrule")?.takeIf(String::isNotBlank) else old.rrule,
            waitingRoomEnabled = body.get("waitingRoomEnabled")?.asBoolean ?: old.waitingRoomEnabled,
            recordingPolicy = text("recordingPolicy")?.ifBlank { null } ?: old.recordingPolicy,
        )
        val starts = schedule(updated)
        if (body.has("password")) {
            record.passwordHash = text("password")?.takeIf(String::isNotBlank)?.let(Secrets::hashPassword)
        }
        updated = updated.copy(hasPassword = record.passwordHash != null, revision = old.revision + 1, updatedAt = Instant.now().toString())
        record.meeting = updated
        if (listOf(old.timeZone, old.localStartAt, old.rrule, old.durationMinutes) !=
            listOf(updated.timeZone, updated.localStartAt, updated.rrule, updated.durationMinutes)
        ) {
            backend.reschedule(record, starts)
        }
        backend.meetingChanged(record)
        updated
    }

    // Cancels the series and every occurrence that is still scheduled.
    delete("/api/v1/meetings/{meetingId}") { exchange ->
        val backend = exchange.backend
        val record = exchange.hostedMeeting()
        val revision: Int? = exchange.body(MeetingRevisionRequest::class.java).revision
        if (revision != record.meeting.revision) throw conflict("The resource has changed; reload and retry")
        if (record.meeting.cancelledAt != null) throw conflict("Meeting series is already cancelled")
        val now = Instant.now().toString()
        record.meeting = record.meeting.copy(cancelledAt = now, revision = record.meeting.revision + 1, updatedAt = now)
        record.occurrences.values.filter { it.occurrence.status == "SCHEDULED" }.forEach {
            backend.updateOccurrence(record, it, it.occurrence.copy(status = "CANCELLED"))
        }
        backend.meetingChanged(record)
        record.meeting
    }

    get("/api/v1/meetings/{meetingId}/occurrences") { exchange ->
        val record = exchange.visibleMeeting()
        val from = exchange.query("rangeStart")?.let(::parseInstant)
        val to = exchange.query("rangeEnd")?.let(::parseInstant)
        val items = record.occurrences.values.map { it.occurrence }.filter {
            val start = Instant.parse(it.startsAt)
            (from == null || !start.isBefore(from)) && (to == null || start.isBefore(to))
        }
        MeetingOccurrencePage(items, from?.toString().orEmpty(), to?.toString().orEmpty(), record.meeting.timeZone)
    }

    // Cancel, restore, lock, unlock or move one occurrence; managers only.
    patch("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}") { exchange ->
        val backend = exchange.backend
        val (record, occurrence) = exchange.managedOccurrence()
        val body = exchange.body(UpdateMeetingOccurrenceRequest::class.java)
        val revision: Int? = body.revision
        if (revision != occurrence.occurrence.revision) throw conflict("The resource has changed; reload and retry")
        var updated = occurrence.occurrence
        body.cancelled?.let { cancelled ->
            updated = when {
                cancelled && updated.status == "SCHEDULED" -> updated.copy(status = "CANCELLED")
                !cancelled && updated.status == "CANCELLED" && record.meeting.cancelledAt == null -> updated.copy(status = "SCHEDULED")
                cancelled && updated.status == "CANCELLED" || !cancelled && updated.status == "SCHEDULED" -> updated
                else -> throw conflict("Meeting occurrence can't be ${if (cancelled) "cancelled" else "restored"}")
            }
        }
        body.locked?.let { updated = updated.copy(locked = it) }
        val startsAt: String? = body.startsAt
        val endsAt: String? = body.endsAt
        if (startsAt != null || endsAt != null) {
            val start = parseInstant(startsAt ?: updated.startsAt)
            val end = parseInstant(endsAt ?: updated.endsAt)
            if (!end.isAfter(start)) throw badRequest("An occurrence must end after it starts")
            updated = updated.copy(
                startsAt = start.toString(),
                endsAt = end.toString(),
                originalStartsAt = updated.originalStartsAt ?: updated.startsAt,
            )
        }
        backend.updateOccurrence(record, occurrence, updated)
        occurrence.occurrence
    }

    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/join") { exchange -> exchange.join() }

    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/token") { exchange ->
        val store = exchange.backend.meetings
        val (record, occurrence) = exchange.visibleOccurrence()
        val body = exchange.body(MeetingTokenRequest::class.java)
        val grantToken: String? = body.grantToken
        // A grant is spent by its first exchange, whatever the outcome.
        val grant = grantToken?.let(store.grants::remove)
        if (grant == null || grant.userId != exchange.session.userId || grant.occurrenceId != occurrence.occurrence.id ||
            !Instant.now().isBefore(grant.expiresAt)
        ) {
            throw forbidden("Join grant is invalid or expired")
        }
        exchange.requireOpen(record, occurrence)
        exchange.liveKitToken(occurrence)
    }

    // A new token for a participant who was let in; the join's password is checked again.
    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/refresh") { exchange ->
        val (record, occurrence) = exchange.visibleOccurrence()
        val password: String? = exchange.body(MeetingJoinRequest::class.java).password
        exchange.requireOpen(record, occurrence)
        record.checkPassword(exchange.session.userId, password)
        if (occurrence.participantOf(exchange.session.userId)?.status != "APPROVED") throw forbidden("You are not admitted to this meeting")
        exchange.liveKitToken(occurrence)
    }

    get("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants") { exchange ->
        ItemsResponse(exchange.visibleOccurrence().second.participants.values.toList())
    }

    // Invites users, or gives listed participants the role; the host's own role stays.
    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants") { exchange ->
        val backend = exchange.backend
        val (record, occurrence) = exchange.managedOccurrence()
        val body = exchange.body(InviteMeetingParticipantsRequest::class.java)
        val userIds: List<String>? = body.userIds
        val role: String? = body.role
        if (role !in MeetingStore.ROLES) throw badRequest("Unknown role")
        if (userIds.isNullOrEmpty()) throw badRequest("Choose at least one user")
        val me = exchange.user.publicUser
        userIds.distinct().forEach { userId ->
            val user = backend.users[userId] ?: throw badRequest("User not found")
            val existing = occurrence.participantOf(userId)
            if (existing?.role == "HOST") return@forEach
            val now = Instant.now().toString()
            val participant = existing?.copy(role = role!!, updatedAt = now) ?: MeetingParticipant(
                id = UUID.randomUUID().toString(),
                occurrenceId = occurrence.occurrence.id,
                user = user.publicUser,
                invitedBy = me,
                role = role!!,
                status = "INVITED",
                createdAt = now,
                updatedAt = now,
            )
            backend.updateParticipant(record, occurrence, participant)
        }
        ItemsResponse(occurrence.participants.values.toList())
    }

    // Managers approve, reject or remove others; a participant accepts or declines their own invitation.
    patch("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants/{participantId}") { exchange ->
        val backend = exchange.backend
        val (record, occurrence) = exchange.visibleOccurrence()
        val participant = occurrence.participants[exchange.param("participantId")] ?: throw notFound("Participant not found")
        val body = exchange.body(UpdateMeetingParticipantRequest::class.java)
        val revision: Int? = body.revision
        if (revision != occurrence.occurrence.revision) throw conflict("The resource has changed; reload and retry")
        val me = exchange.user
        val now = Instant.now().toString()
        val updated = when (val action: String? = body.action) {
            "APPROVE", "REJECT", "REMOVE" -> {
                if (!record.manages(occurrence, me.user.id)) throw forbidden()
                if (participant.role == "HOST") throw forbidden("The host can't be reviewed")
                val status = mapOf("APPROVE" to "APPROVED", "REJECT" to "REJECTED", "REMOVE" to "REMOVED").getValue(action)
                participant.copy(status = status, reviewedBy = me.publicUser, updatedAt = now)
            }
            "ACCEPT", "DECLINE" -> {
                if (participant.user.id != me.user.id) throw forbidden("Only the invitee can answer an invitation")
                if (participant.status !in setOf("INVITED", "ACCEPTED", "DECLINED")) throw conflict("Invitation was already handled")
                participant.copy(status = if (action == "ACCEPT") "ACCEPTED" else "DECLINED", respondedAt = now, updatedAt = now)
            }
            else -> throw badRequest("Unknown action")
        }
        backend.updateParticipant(record, occurrence, updated)
        updated
    }

    // A cloud recording waits in REQUESTED until every admitted participant has consented.
    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings") { exchange ->
        val backend = exchange.backend
        val (record, occurrence) = exchange.managedOccurrence()
        if (record.meeting.recordingPolicy == "DISABLED") throw forbidden("Recording is disabled for this meeting")
        if (occurrence.recordings.values.any { it.recording.status in setOf("REQUESTED", "ACTIVE", "COMPLETING") }) {
            throw conflict("A recording is already in progress")
        }
        val now = Instant.now().toString()
        val recording = RecordingRecord(
            MeetingRecording(
                id = UUID.randomUUID().toString(),
                meetingId = record.meeting.id,
                occurrenceId = occurrence.occurrence.id,
                requestedBy = exchange.user.publicUser,
                createdAt = now,
                updatedAt = now,
            ),
        )
        occurrence.recordings[recording.recording.id] = recording
        occurrence.participants.values.filter { it.status == "APPROVED" }.forEach { recording.pendingConsent(it) }
        backend.recordingChanged(record, occurrence, recording)
        CreateMeetingRecordingResponse(recording.recording, recording.consents.values.toList())
    }

    get("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings") { exchange ->
        ItemsResponse(exchange.visibleOccurrence().second.recordings.values.map { it.recording }.reversed())
    }

    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/start") { exchange ->
        val (record, occurrence) = exchange.managedOccurrence()
        val recording = occurrence.recordingOf(exchange)
        if (recording.recording.status != "REQUESTED") throw conflict("Recording can't be started")
        val admitted = occurrence.participants.values.filter { it.status == "APPROVED" }
        if (admitted.any { recording.consents[it.user.id]?.status != "GRANTED" }) {
            throw conflict("Every admitted participant must consent first")
        }
        val now = Instant.now().toString()
        recording.recording = recording.recording.copy(status = "ACTIVE", startedAt = now, updatedAt = now)
        exchange.backend.recordingChanged(record, occurrence, recording)
        recording.recording
    }

    // Stopping a request cancels it; stopping a recording completes it.
    post("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/stop") { exchange ->
        val (record, occurrence) = exchange.managedOccurrence()
        val recording = occurrence.recordingOf(exchange)
        val now = Instant.now().toString()
        val status = when (recording.recording.status) {
            "REQUESTED" -> "CANCELLED"
            "ACTIVE" -> "COMPLETE"
            else -> throw conflict("Recording can't be stopped")
        }
        recording.recording = recording.recording.copy(status = status, endedAt = now, updatedAt = now)
        exchange.backend.recordingChanged(record, occurrence, recording)
        recording.recording
    }

    get("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/consents") { exchange ->
        ItemsResponse(exchange.visibleOccurrence().second.recordingOf(exchange).consents.values.toList())
    }

    // Refusing takes the participant out of this occurrence.
    put("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/consent") { exchange ->
        val backend = exchange.backend
        val (record, occurrence) = exchange.visibleOccurrence()
        val recording = occurrence.recordingOf(exchange)
        val status: String? = exchange.body(UpdateRecordingConsentRequest::class.java).status
        if (status != "GRANTED" && status != "DENIED") throw badRequest("Consent must be GRANTED or DENIED")
        if (recording.recording.status !in setOf("REQUESTED", "ACTIVE")) throw conflict("Recording no longer takes consent")
        val participant = occurrence.participantOf(exchange.session.userId) ?: throw forbidden()
        val now = Instant.now().toString()
        val consent = recording.pendingConsent(participant).copy(status = status, respondedAt = now, updatedAt = now)
        recording.consents[participant.user.id] = consent
        backend.notifyMeeting(record, occurrence, "meeting.recording-consent.updated", mapOf("consent" to consent))
        if (status == "DENIED" && participant.role != "HOST") {
            backend.updateParticipant(record, occurrence, participant.copy(status = "REMOVED", updatedAt = now))
        }
        consent
    }

    // A link to the finished recording that holds for ten minutes.
    get("/api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/download") { exchange ->
        val (_, occurrence) = exchange.visibleOccurrence()
        val recording = occurrence.recordingOf(exchange)
        if (recording.recording.status != "COMPLETE") throw conflict("Recording is not ready")
        val expiresAt = Instant.now().plus(Duration.ofMinutes(10))
        val url = exchange.url.newBuilder().removePathSegment(exchange.url.pathSize - 1).addPathSegment("media")
            .query(null).addQueryParameter("expires", expiresAt.epochSecond.toString())
            .addQueryParameter("signature", Secrets.newToken()).build()
        RecordingDownloadResponse(url.toString(), expiresAt.toString())
    }

    // The network probe: no session needed; every answer stays within the probe's own caps.
    get("/api/v1/diagnostics/network/ping") { emptyMap<String, Any>() }

    get("/api/v1/diagnostics/network/download") { exchange ->
        val asked = exchange.query("bytes")?.toIntOrNull() ?: throw badRequest("bytes is required")
        if (asked !in 1..MeetingStore.MAX_PROBE_BYTES) throw badRequest("bytes must be 1 to ${MeetingStore.MAX_PROBE_BYTES}")
        val size = exchange.backend.meetings.probeDownloadBytes ?: asked
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(ByteArray(size)))
    }

    post("/api/v1/diagnostics/network/upload") { exchange ->
        val size = exchange.request.bodySize
        if (size > MeetingStore.MAX_PROBE_BYTES) throw badRequest("Upload is above the probe's cap")
        emptyMap<String, Any>()
    }
}

private fun parseInstant(value: String): Instant = runCatching { Instant.parse(value) }.getOrNull() ?: throw badRequest("Invalid time")

private fun MeetingRecord.visibleTo(userId: String): Boolean =
    meeting.host.id == userId || occurrences.values.any { it.participantOf(userId) != null }

/** The host, or a co-host whom a manager admitted. */
private fun MeetingRecord.manages(occurrence: OccurrenceRecord, userId: String): Boolean =
    meeting.host.id == userId || occurrence.participantOf(userId)?.let { it.role == "CO_HOST" && it.status == "APPROVED" } == true

private fun MeetingRecord.checkRevision(revision: JsonElement?) {
    if (revision == null || revision.isJsonNull || revision.asInt != meeting.revision) {
        throw conflict("The resource has changed; reload and retry")
    }
}

private fun MeetingRecord.checkPassword(userId: String, password: String?) {
    val hash = passwordHash ?: return
    if (userId == meeting.host.id) return
    if (password.isNullOrBlank() || !Secrets.verifyPassword(password, hash)) throw forbidden("A valid meeting password is required")
}

private fun Exchange.visibleMeeting(): MeetingRecord =
    backend.meetings.meetings[param("meetingId")]?.takeIf { it.visibleTo(session.userId) } ?: throw notFound("Meeting not found")

private fun Exchange.hostedMeeting(): MeetingRecord =
    visibleMeeting().also { if (it.meeting.host.id != session.userId) throw forbidden("Only the host can change the series") }

private fun Exchange.visibleOccurrence(): Pair<MeetingRecord, OccurrenceRecord> {
    val record = visibleMeeting()
    return record to (record.occurrences[param("occurrenceId")] ?: throw notFound("Meeting occurrence not found"))
}

private fun Exchange.managedOccurrence(): Pair<MeetingRecord, OccurrenceRecord> =
    visibleOccurrence().also { (record, occurrence) -> if (!record.manages(occurrence, session.userId)) throw forbidden() }

private fun OccurrenceRecord.recordingOf(exchange: Exchange): RecordingRecord =
    recordings[exchange.param("recordingId")] ?: throw notFound("Recording not found")

/** A consent of the participant, pending until they answer. */
private fun RecordingRecord.pendingConsent(participant: MeetingParticipant): RecordingConsent =
    consents.getOrPut(participant.user.id) {
        val now = Instant.now().toString()
        RecordingConsent(UUID.randomUUID().toString(), recording.id, participant.user, "PENDING", null, now, now)
    }

private fun Exchange.requireOpen(record: MeetingRecord, occurrence: OccurrenceRecord) {
    if (record.meeting.cancelledAt != null || occurrence.occurrence.status != "SCHEDULED") throw conflict("Meeting occurrence is not open")
    if (occurrence.occurrence.locked) throw forbidden("Meeting is locked")
}

/**
 * READY with a one-time grant once the user is admitted and has consented to a recording in
 * progress; WAITING while the waiting room holds them; CONSENT_REQUIRED with the recording's id.
 */
private fun Exchange.join(): MeetingJoinResponse {
    val (record, occurrence) = visibleOccurrence()
    val me = user
    val password: String? = body(MeetingJoinRequest::class.java).password
    requireOpen(record, occurrence)
    record.checkPassword(me.user.id, password)
    val now = Instant.now().toString()
    val current = occurrence.participantOf(me.user.id)
    if (current?.status in setOf("REJECTED", "REMOVED")) throw forbidden("You can't join this meeting")
    val admitted = current?.status == "APPROVED" || record.manages(occurrence, me.user.id) || !record.meeting.waitingRoomEnabled
    val status = if (admitted) "APPROVED" else "WAITING"
    val participant = (current ?: MeetingParticipant(
        id = UUID.randomUUID().toString(),
        occurrenceId = occurrence.occurrence.id,
        user = me.publicUser,
        role = if (record.meeting.host.id == me.user.id) "HOST" else "PARTICIPANT",
        createdAt = now,
    )).let { if (it.status == status) it else it.copy(status = status, updatedAt = now) }
    if (participant != current) backend.updateParticipant(record, occurrence, participant)
    if (!admitted) return MeetingJoinResponse("WAITING", occurrence.occurrence.id, liveKitAvailable = true)
    val recording = occurrence.recordings.values.firstOrNull { it.recording.status in setOf("REQUESTED", "ACTIVE") }
    if (recording != null && recording.pendingConsent(participant).status != "GRANTED") {
        return MeetingJoinResponse("CONSENT_REQUIRED", occurrence.occurrence.id, recordingId = recording.recording.id, liveKitAvailable = true)
    }
    if (participant.joinedAt == null) backend.updateParticipant(record, occurrence, participant.copy(joinedAt = now))
    val store = backend.meetings
    val grant = Secrets.newToken()
    val expiresAt = Instant.now().plus(store.grantLifetime)
    store.grants[grant] = MeetingGrant(me.user.id, occurrence.occurrence.id, expiresAt)
    return MeetingJoinResponse("READY", occurrence.occurrence.id, grant, recording?.recording?.id, expiresAt.toString(), true)
}

/** A token for the occurrence's media room at this server's own address. */
private fun Exchange.liveKitToken(occurrence: OccurrenceRecord): MeetingTokenResponse {
    val expiresAt = Instant.now().plus(backend.meetings.tokenLifetime)
    return MeetingTokenResponse(Secrets.newToken(), "wss://${url.host}:${url.port}/rtc", occurrence.occurrence.id, expiresAt.toString())
}

/**
 * The occurrences' start times of a meeting: its first start in its zone, and with a rule, the
 * ones the rule gives after it, at most MeetingStore.MAX_OCCURRENCES.
 */
private fun schedule(meeting: Meeting): List<Instant> {
    val zone = runCatching { ZoneId.of(meeting.timeZone) }.getOrNull() ?: throw badRequest("Unknown time zone")
    val first = runCatching { LocalDateTime.parse(meeting.localStartAt) }.getOrNull() ?: throw badRequest("Start time must be an ISO local date-time")
    val rule = meeting.rrule ?: return listOf(first.atZone(zone).toInstant())
    return Recurrence.parse(rule).expand(first, MeetingStore.MAX_OCCURRENCES).map { it.atZone(zone).toInstant() }
}

/**
 * An RFC 5545 rule of FREQ (DAILY, WEEKLY, MONTHLY) with INTERVAL, COUNT or UNTIL, and BYDAY for a
 * weekly rule; "RRULE:" in front is allowed. Any other part is refused.
 */
private class Recurrence(val frequency: String, val interval: Long, val count: Int?, val until: LocalDateTime?, val days: List<DayOfWeek>) {
    fun expand(first: LocalDateTime, limit: Int): List<LocalDateTime> {
        val max = minOf(limit, count ?: limit)
        val out = mutableListOf<LocalDateTime>()
        var period = 0L
        while (out.size < max) {
            // For a MONTHLY rule, each start is the first start plus whole months, so a day a
            // month lacks is moved back to that month's last day: a series from January 31 gives
            // February 28 or 29. RFC 5545 instead drops such an instance and does not count it.
            val candidates = when (frequency) {
                "DAILY" -> listOf(first.plusDays(period * interval))
                "MONTHLY" -> listOf(first.plusMonths(period * interval))
                else -> {
                    val weekStart = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(period * interval)
                    days.ifEmpty { listOf(first.dayOfWeek) }.sorted()
                        .map { weekStart.with(TemporalAdjusters.nextOrSame(it)) }.filter { !it.isBefore(first) }
                }
            }
            for (start in candidates) {
                if (until != null && start.isAfter(until) || out.size == max) return out
                out += start
            }
            period++
        }
        return out
    }

    companion object {
        private val DAYS = mapOf(
            "MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY, "TH" to DayOfWeek.THURSDAY,
            "FR" to DayOfWeek.FRIDAY, "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY,
        )

        fun parse(text: String): Recurrence {
            val refused = { badRequest("Invalid recurrence rule") }
            val parts = text.trim().removePrefix("RRULE:").split(';').filter(String::isNotBlank).associate { part ->
                val (name, value) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: throw refused()
                name.uppercase() to value.uppercase()
            }
            if (parts.keys.any { it !in setOf("FREQ", "INTERVAL", "COUNT", "UNTIL", "BYDAY") }) throw refused()
            val frequency = parts["FREQ"]?.takeIf { it in setOf("DAILY", "WEEKLY", "MONTHLY") } ?: throw refused()
            // INTERVAL is refused above 366 here, while RFC 5545 accepts any positive integer.
            val interval = parts["INTERVAL"]?.let { it.toLongOrNull()?.takeIf { n -> n in 1..366 } ?: throw refused() } ?: 1
            val count = parts["COUNT"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 1 } ?: throw refused() }
            val until = parts["UNTIL"]?.let { value ->
                runCatching {
                    // An eight-digit UNTIL is read as a bare date and covers that whole day, up to
                    // 23:59:59. RFC 5545 requires UNTIL to have the same value type as the start,
                    // which here is a date-time, so it does not allow a bare date.
                    if (value.length == 8) LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atTime(23, 59, 59)
                    else LocalDateTime.ofInstant(Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").parse(value)), ZoneOffset.UTC)
                }.getOrNull() ?: throw refused()
            }
            if (count != null && until != null) throw refused()
            val days = parts["BYDAY"]?.split(',')?.map { DAYS[it] ?: throw refused() }.orEmpty()
            if (days.isNotEmpty() && frequency != "WEEKLY") throw refused()
            return Recurrence(frequency, interval, count, until, days)
        }
    }
}

private fun Backend.addOccurrences(record: MeetingRecord, starts: List<Instant>) {
    val meeting = record.meeting
    val now = Instant.now().toString()
    starts.forEach { start ->
        val occurrence = OccurrenceRecord(
            MeetingOccurrence(
                id = UUID.randomUUID().toString(),
                meetingId = meeting.id,
                startsAt = start.toString(),
                endsAt = start.plus(Duration.ofMinutes(meeting.durationMinutes.toLong())).toString(),
                timeZone = meeting.timeZone,
                createdAt = now,
                updatedAt = now,
            ),
        )
        record.occurrences[occurrence.occurrence.id] = occurrence
        val host = MeetingParticipant(UUID.randomUUID().toString(), occurrence.occurrence.id, meeting.host, role = "HOST", status = "APPROVED", createdAt = now, updatedAt = now)
        occurrence.participants[host.id] = host
        record.invitees.mapNotNull(users::get).forEach { user ->
            val participant = MeetingParticipant(
                UUID.randomUUID().toString(), occurrence.occurrence.id, user.publicUser, invitedBy = meeting.host,
                createdAt = now, updatedAt = now,
            )
            occurrence.participants[participant.id] = participant
        }
    }
}

/**
 * After an edit of the schedule, occurrences whose (original) start the new schedule still gives
 * stay as they are, with their participants; the others go and the new starts are added.
 */
private fun Backend.reschedule(record: MeetingRecord, starts: List<Instant>) {
    val kept = record.occurrences.values.filter { Instant.parse(it.occurrence.originalStartsAt ?: it.occurrence.startsAt) in starts }
    val keptStarts = kept.map { Instant.parse(it.occurrence.originalStartsAt ?: it.occurrence.startsAt) }.toSet()
    record.occurrences.values.retainAll(kept.toSet())
    addOccurrences(record, starts.filter { it !in keptStarts })
    val order = record.occurrences.values.sortedBy { Instant.parse(it.occurrence.startsAt) }
    record.occurrences.clear()
    order.forEach { record.occurrences[it.occurrence.id] = it }
}

/** The users of the meeting: its host and everyone in any occurrence. */
private fun MeetingRecord.audience(): Set<String> =
    setOf(meeting.host.id) + occurrences.values.flatMap { o -> o.participants.values.map { it.user.id } }

private fun Backend.meetingChanged(record: MeetingRecord) {
    record.audience().forEach { record(it, "meeting.updated", mapOf("meeting" to record.meeting)) }
}

private fun Backend.notifyMeeting(record: MeetingRecord, occurrence: OccurrenceRecord, type: String, data: Any) {
    (setOf(record.meeting.host.id) + occurrence.participants.values.map { it.user.id }).forEach { record(it, type, data) }
}

private fun Backend.updateOccurrence(record: MeetingRecord, occurrence: OccurrenceRecord, updated: MeetingOccurrence) {
    occurrence.occurrence = updated.copy(revision = occurrence.occurrence.revision + 1, updatedAt = Instant.now().toString())
    notifyMeeting(record, occurrence, "meeting.occurrence.updated", mapOf("occurrence" to occurrence.occurrence))
}

private fun Backend.updateParticipant(record: MeetingRecord, occurrence: OccurrenceRecord, participant: MeetingParticipant) {
    occurrence.participants[participant.id] = participant
    notifyMeeting(record, occurrence, "meeting.participant.updated", mapOf("participant" to participant))
}

private fun Backend.recordingChanged(record: MeetingRecord, occurrence: OccurrenceRecord, recording: RecordingRecord) {
    notifyMeeting(record, occurrence, "meeting.recording.updated", mapOf("recording" to recording.recording))
}
