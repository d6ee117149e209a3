package com.telvania.chat.meeting

import android.Manifest
import android.os.Looper
import com.google.gson.Gson
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.local.TokenStore
import java.time.Duration
import java.time.Instant
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class MeetingManagerTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val store = TokenStore(app)
    private val manager = MeetingManager(
        app,
        Retrofit.Builder().baseUrl(server.url + "/").client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson)).build()
            .create(MeetingApiService::class.java),
        RealtimeClient(OkHttpClient(), store, gson, ApiEndpointSelector(listOf(server.url)), app),
        store,
        gson,
        LocalRecordingController(app),
    )
    private val meeting = Meeting(id = "m1", title = "Weekly")
    private val occurrence = MeetingOccurrence(id = "o1", meetingId = "m1")
    private val base = "/api/v1/meetings/m1/occurrences/o1"
    private val expiresAt = Instant.now().plus(Duration.ofMinutes(10)).toString()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        server.json("GET $base/participants") { """{"items":[]}""" }
        server.json("GET $base/recordings") { """{"items":[]}""" }
        server.json("POST $base/token") { token("t1", expiresAt) }
    }

    @After
    fun close() = server.close()

    private fun token(token: String, expiresAt: String) =
        """{"token":"$token","liveKitUrl":"wss://media.test","roomName":"o1","expiresAt":"$expiresAt"}"""

    private fun joinReply(status: String, recordingId: String? = null) =
        """{"status":"$status","occurrenceId":"o1","grantToken":"g1","liveKitAvailable":true""" +
            (recordingId?.let { ""","recordingId":"$it"}""" } ?: "}")

    /** Runs the main looper (and so the manager's coroutines) until [done] holds. */
    private fun waitFor(done: (ActiveMeetingState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done(manager.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${manager.state.value}" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theTokenIsRefreshedAMinuteBeforeItExpiresAndTheRoomReconnects() {
        val refreshedExpiry = Instant.now().plus(Duration.ofMinutes(20)).toString()
        server.json("POST $base/join") { joinReply("READY") }
        server.json("POST $base/refresh") { token("t2", refreshedExpiry) }

        manager.join(meeting, occurrence, " ", enableCamera = false)
        // The stats come in once the connection has scheduled its refresh.
        waitFor { it.phase == MeetingPhase.CONNECTED && it.rttMs != null }
        assertEquals(expiresAt, manager.state.value.expiresAt)
        // The blank password goes out as none.
        assertEquals("""{"grantToken":"g1"}""", server.bodies("POST $base/token").single())

        advance(530)
        assertTrue(server.bodies("POST $base/refresh").isEmpty())
        advance(15)
        waitFor { it.expiresAt == refreshedExpiry }
        assertEquals(MeetingPhase.CONNECTED, manager.state.value.phase)
        assertEquals(1, server.bodies("POST $base/refresh").size)
    }

    @Test
    fun theWaitingRoomPollKeepsWaitingAndConnectsOnceAdmitted() {
        val replies = ArrayDeque(listOf("WAITING", "WAITING", "READY"))
        server.json("POST $base/join") { joinReply(replies.removeFirst()) }
        // Each answer names the join it follows, so the test sees when the poll is set again.
        server.json("GET $base/participants") {
            """{"items":[{"id":"p${server.bodies("POST $base/join").size}","occurrenceId":"o1"}]}"""
        }

        manager.join(meeting, occurrence, null, enableCamera = false)
        waitFor { it.phase == MeetingPhase.WAITING_ROOM && it.participants.singleOrNull()?.id == "p1" }
        // Realtime is not connected, so the poll asks again every 3 s.
        advance(3)
        waitFor { it.participants.singleOrNull()?.id == "p2" }
        assertEquals(MeetingPhase.WAITING_ROOM, manager.state.value.phase)
        advance(3)
        waitFor { it.phase == MeetingPhase.CONNECTED }
        assertNull(manager.state.value.error)
    }

    @Test
    fun consentFromTheGateRetriesTheJoinAndConnects() {
        val replies = ArrayDeque(listOf("CONSENT_REQUIRED", "READY"))
        server.json("POST $base/join") { joinReply(replies.removeFirst(), recordingId = "r1") }
        server.json("PUT $base/recordings/r1/consent") { """{"id":"c1","recordingId":"r1","status":"GRANTED"}""" }
        server.json("GET $base/recordings/r1/consents") { """{"items":[{"id":"c1","recordingId":"r1","status":"GRANTED"}]}""" }

        manager.join(meeting, occurrence, null, enableCamera = false)
        waitFor { it.phase == MeetingPhase.CONSENT_REQUIRED }
        assertEquals("r1", manager.state.value.recordingId)

        manager.setRecordingConsent("r1", granted = true)
        waitFor { it.phase == MeetingPhase.CONNECTED }
        assertEquals("""{"status":"GRANTED"}""", server.bodies("PUT $base/recordings/r1/consent").single())
    }

    @Test
    fun refusingConsentLeavesTheMeeting() {
        server.json("POST $base/join") { joinReply("CONSENT_REQUIRED", recordingId = "r1") }
        server.json("PUT $base/recordings/r1/consent") { """{"id":"c1","recordingId":"r1","status":"DENIED"}""" }

        manager.join(meeting, occurrence, null, enableCamera = false)
        waitFor { it.phase == MeetingPhase.CONSENT_REQUIRED }
        manager.setRecordingConsent("r1", granted = false)
        waitFor { !it.busy && it.phase == MeetingPhase.ENDED }
        assertEquals("你已拒绝云录制并退出本次会议", manager.state.value.message)
        assertEquals(1, server.bodies("POST $base/join").size)
    }
}
