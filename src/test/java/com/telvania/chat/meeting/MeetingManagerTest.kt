/*
 * Runs MeetingManager against the stub server's meeting endpoints, with the Robolectric main
 * looper standing in for time. Each test creates a meeting through a direct API client for the
 * host account, builds a manager for the host or an invitee, calls join and then turns the looper
 * until the manager's state matches. RequestLog records each request the manager's API client
 * makes, so the tests count joins, refreshes and directory loads by method and path and read the
 * bodies that were sent. The manager field has to be set before waitFor is called, because waitFor
 * reads its state.
 */
package com.telvania.chat.meeting

import android.Manifest
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.telvania.chat.RequestLog
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.data.api.CreateMeetingRequest
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.UpdateMeetingParticipantRequest
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.WAIT_MS
import com.telvania.chat.meetingApiAs
import com.telvania.chat.stub.server.StubServer
import io.livekit.android.events.RoomEvent
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The meeting manager's join, waiting room, consent gate and token refresh against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MeetingManagerTest {
    /**
     * start gives the base URL, and reset then clears whatever backend state earlier tests left
     * before this test's meeting is made.
     */
    private val url = StubServer.start().also { StubServer.reset() }
    private val app = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val store = TokenStore(app)
    /**
     * A direct API client for the host account, used outside the manager to create meetings,
     * approve participants and request recordings.
     */
    private val alice = meetingApiAs("alice")
    private val log = RequestLog()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** A manager that calls the meeting API as [username]. */
    private fun managerOf(username: String) = MeetingManager(
        app,
        meetingApiAs(username, log),
        RealtimeClient(OkHttpClient(), store, gson, ApiEndpointSelector(listOf(url)), app),
        store,
        gson,
        LocalRecordingController(app),
    )

    /**
     * Set by each test before waitFor, which reads its state.
     */
    private lateinit var manager: MeetingManager

    /** A one-off meeting of alice's, with bob invited, and its occurrence. */
    private fun aliceMeeting(waitingRoom: Boolean, recordingPolicy: String = "DISABLED"): Pair<Meeting, MeetingOccurrence> = runBlocking {
        // The backend is read inside the same lock the other tests take around it.
        val bobId = synchronized(StubServer.backend) { StubServer.backend.userByName("bob")!!.user.id }
        val meeting = alice.createMeeting(
            CreateMeetingRequest(
                "Weekly", 30, "UTC", "2030-01-07T10:00:00", waitingRoomEnabled = waitingRoom,
                recordingPolicy = recordingPolicy, participantIds = listOf(bobId),
            ),
        )
        // single() holds because a one-off meeting has exactly one occurrence.
        meeting to alice.occurrences(meeting.id).items.single()
    }

    /**
     * Path prefix shared by every occurrence request; the log keys below are the method, a space
     * and this path with its suffix.
     */
    private fun base(meeting: Meeting, occurrence: MeetingOccurrence) = "/api/v1/meetings/${meeting.id}/occurrences/${occurrence.id}"

    /**
     * Runs the main looper (and so the manager's coroutines) until [done] holds; [advancing] also
     * moves its clock on a second at a time, for delays that are set once an answer has come in.
     */
    private fun waitFor(advancing: Boolean = false, done: (ActiveMeetingState) -> Boolean) {
        // WAIT_MS bounds the whole wait, the bound is checked every round, and the timeout message
        // carries the last state seen.
        val end = System.currentTimeMillis() + WAIT_MS
        var rounds = 0
        while (!done(manager.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${manager.state.value}" }
            Thread.sleep(5)
            // idle runs what is already due on the main looper without moving its clock, so timed
            // delays stay pending unless the clock is advanced.
            shadowOf(Looper.getMainLooper()).idle()
            // Worked number: every 20 rounds of a 5 ms sleep, roughly 100 ms of real time, the
            // looper clock jumps one second.
            if (advancing && ++rounds % 20 == 0) advance(1)
        }
    }

    /**
     * idleFor moves the looper clock forward and runs each task that falls due within that span.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theTokenIsRefreshedAMinuteBeforeItExpiresAndTheRoomReconnects() {
        val (meeting, occurrence) = aliceMeeting(waitingRoom = true)
        manager = managerOf("alice")
        val before = Instant.now()
        // A blank password is passed so that the token request can be checked to leave it out.
        manager.join(meeting, occurrence, " ", enableCamera = false)
        // The stats come in once the connection has scheduled its refresh.
        waitFor { it.phase == MeetingPhase.CONNECTED && it.rttMs != null }
        // The server gives tokens for ten minutes.
        val expiresAt = Instant.parse(manager.state.value.expiresAt)
        // The server stamps the expiry between the two readings, so it lies between ten minutes
        // after the time before the join and ten minutes after now.
        assertTrue(expiresAt >= before.plus(Duration.ofMinutes(10)) && expiresAt <= Instant.now().plus(Duration.ofMinutes(10)))
        // The blank password goes out as none.
        val tokenBody = log.bodies("POST ${base(meeting, occurrence)}/token").single()
        // Only grantToken is sent, with no password key at all.
        assertEquals(setOf("grantToken"), JsonParser.parseString(tokenBody).asJsonObject.keySet())

        // Worked numbers: a ten-minute token is refreshed a minute before it expires, at 540 s;
        // after 530 s nothing has been sent, and 15 s more reaches 545 s, past the refresh time.
        advance(530)
        assertTrue(log.bodies("POST ${base(meeting, occurrence)}/refresh").isEmpty())
        advance(15)
        // A new expiry shows the refresh's answer was applied.
        waitFor { it.expiresAt != expiresAt.toString() }
        assertEquals(MeetingPhase.CONNECTED, manager.state.value.phase)
        // Exactly one refresh went out, so the timer fired once.
        assertEquals(1, log.bodies("POST ${base(meeting, occurrence)}/refresh").size)
    }

    @Test
    fun aDroppedMediaLinkRefreshesTheTokenAndReconnectsWhileTheRefreshTimerWaits() {
        val (meeting, occurrence) = aliceMeeting(waitingRoom = false)
        manager = managerOf("alice")
        manager.join(meeting, occurrence, null, enableCamera = false)
        waitFor { it.phase == MeetingPhase.CONNECTED && it.rttMs != null }

        // The link drops: the room tries to resume, then gives up.
        val room = manager.room!!
        room.emit(RoomEvent.Reconnecting(room))
        room.disconnect()
        // Recovery takes one refresh call and ends connected again, far sooner than the refresh
        // timer, which is set nine minutes out.
        waitFor { log.bodies("POST ${base(meeting, occurrence)}/refresh").size == 1 && it.phase == MeetingPhase.CONNECTED }
        assertNull(manager.state.value.error)
    }

    @Test
    fun theWaitingRoomPollKeepsWaitingAndConnectsOnceAdmitted() {
        val (meeting, occurrence) = aliceMeeting(waitingRoom = true)
        manager = managerOf("bob")
        // Counters over the log, so each waitFor can tell how many join and participant-list
        // requests have gone out so far.
        val joins = { log.bodies("POST ${base(meeting, occurrence)}/join").size }
        val directoryLoads = { log.bodies("GET ${base(meeting, occurrence)}/participants").size }

        manager.join(meeting, occurrence, null, enableCamera = false)
        // The invitee sees itself listed as WAITING in the participant directory.
        waitFor { state -> state.phase == MeetingPhase.WAITING_ROOM && state.participants.any { it.user.username == "bob" && it.status == "WAITING" } }
        // Realtime is not connected, so the poll asks again every 3 s, and reads the directory again.
        advance(3)
        // Each poll round sends a join and a participants request, so two of each means one repeat
        // after the 3 s advance.
        waitFor { joins() == 2 && directoryLoads() == 2 }
        assertEquals(MeetingPhase.WAITING_ROOM, manager.state.value.phase)

        runBlocking {
            val bob = alice.participants(meeting.id, occurrence.id).items.single { it.user.username == "bob" }
            // Approving sends the occurrence's revision, taken from the occurrence read when the
            // meeting was created.
            alice.updateParticipant(meeting.id, occurrence.id, bob.id, UpdateMeetingParticipantRequest("APPROVE", occurrence.revision))
        }
        // Advancing lets any delay set after the poll's answers fall due, so the admitted join can
        // complete.
        waitFor(advancing = true) { it.phase == MeetingPhase.CONNECTED }
        assertNull(manager.state.value.error)
    }

    /** Joins bob to a meeting whose recording alice has requested, up to the consent gate. */
    private fun joinIntoConsentGate(): Triple<Meeting, MeetingOccurrence, String> {
        val (meeting, occurrence) = aliceMeeting(waitingRoom = false, recordingPolicy = "ALLOWED")
        // The host requests a recording before the invitee joins, so the invitee's join meets the
        // consent gate.
        val recordingId = runBlocking { alice.requestRecording(meeting.id, occurrence.id).recording.id }
        manager = managerOf("bob")
        manager.join(meeting, occurrence, null, enableCamera = false)
        waitFor { it.phase == MeetingPhase.CONSENT_REQUIRED }
        // The gate reports the very recording that consent is asked for.
        assertEquals(recordingId, manager.state.value.recordingId)
        return Triple(meeting, occurrence, recordingId)
    }

    @Test
    fun consentFromTheGateRetriesTheJoinAndConnects() {
        val (meeting, occurrence, recordingId) = joinIntoConsentGate()

        manager.setRecordingConsent(recordingId, granted = true)
        waitFor { it.phase == MeetingPhase.CONNECTED }
        // The consent body carries only the status, GRANTED.
        assertEquals("""{"status":"GRANTED"}""", log.bodies("PUT ${base(meeting, occurrence)}/recordings/$recordingId/consent").single())
    }

    @Test
    fun refusingConsentLeavesTheMeeting() {
        val (meeting, occurrence, recordingId) = joinIntoConsentGate()

        manager.setRecordingConsent(recordingId, granted = false)
        // busy has to clear as well, so the leave has finished and not just begun.
        waitFor { !it.busy && it.phase == MeetingPhase.ENDED }
        assertEquals("你已拒绝云录制并退出本次会议", manager.state.value.message)
        // Only the first join was ever sent, so refusing consent does not retry it.
        assertEquals(1, log.bodies("POST ${base(meeting, occurrence)}/join").size)
    }
}
