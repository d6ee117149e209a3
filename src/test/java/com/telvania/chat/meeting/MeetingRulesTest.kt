/*
 * Checks MeetingStateMachine's pure rules by direct calls, then drives MeetingDirectoryViewModel
 * over the application's own OkHttp client against the backend, signed in as alice. The rule tests
 * cover how join answers map to phases, who may manage a meeting, when a recording may start, when
 * a seat disconnects and how long to wait before renewing a token. The view-model tests need a set
 * order: directory() logs in and saves the tokens before it builds the view model. Each step then
 * pumps the main looper with waitFor until the state shows the outcome. clearMessages runs between
 * steps so that an older notice or error cannot end the next wait.
 */
package com.telvania.chat.meeting

import android.os.Looper
import com.google.gson.Gson
import com.telvania.chat.ProgramRule
import com.telvania.chat.YsmApplication
import com.telvania.chat.data.api.AuthResponse
import com.telvania.chat.data.api.LoginRequest
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingJoinResponse
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RecordingConsent
import com.telvania.chat.data.api.UpdateMeetingRequest
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.di.AppModule
import com.telvania.chat.WAIT_MS
import com.telvania.chat.meetingApiAs
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.ui.meeting.MeetingDirectoryUiState
import com.telvania.chat.ui.meeting.MeetingDirectoryViewModel
import com.telvania.chat.ui.meeting.MeetingDraft
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the meeting jobs rest on: the state machine's, the recurrence's and the revision's. */
@RunWith(RobolectricTestRunner::class)
class MeetingRulesTest {
    @get:Rule
    val program = ProgramRule()

    /**
     * The host's id "h" is the signed-in user in the first isManager case, which passes an empty
     * participant list.
     */
    private val host = PublicUser(id = "h")
    private val meeting = Meeting(id = "m", host = host)

    /**
     * The participant record's id is "p" plus the user id, so it never equals the user id the
     * rules compare against; the defaults make an admitted ordinary participant.
     */
    private fun participant(id: String, role: String = "PARTICIPANT", status: String = "APPROVED") =
        MeetingParticipant(id = "p$id", user = PublicUser(id = id), role = role, status = status)

    /**
     * Defaults to a grant for recording "r", the id every allParticipantsConsented call below asks
     * about.
     */
    private fun consent(userId: String, recordingId: String = "r", status: String = "GRANTED") =
        RecordingConsent(recordingId = recordingId, user = PublicUser(id = userId), status = status)

    @Test
    fun joinAnswersMapToPhasesAndOnlyTheHostOrAnAdmittedCoHostManages() {
        // Each server answer string maps to one phase; BANNED ends the meeting outright rather
        // than leaving the user waiting.
        assertEquals(MeetingPhase.CONNECTING, MeetingStateMachine.phaseForJoin(MeetingJoinResponse("READY")))
        assertEquals(MeetingPhase.WAITING_ROOM, MeetingStateMachine.phaseForJoin(MeetingJoinResponse("WAITING")))
        assertEquals(MeetingPhase.CONSENT_REQUIRED, MeetingStateMachine.phaseForJoin(MeetingJoinResponse("CONSENT_REQUIRED")))
        assertEquals(MeetingPhase.ENDED, MeetingStateMachine.phaseForJoin(MeetingJoinResponse("BANNED")))

        // The host manages even with no participant entries at all.
        assertTrue(MeetingStateMachine.isManager(meeting, emptyList(), "h"))
        // An APPROVED entry with role CO_HOST also manages.
        assertTrue(MeetingStateMachine.isManager(meeting, listOf(participant("c", "CO_HOST")), "c"))
        // A co-host not yet admitted, and nobody signed in, manage nothing.
        assertFalse(MeetingStateMachine.isManager(meeting, listOf(participant("c", "CO_HOST", "INVITED")), "c"))
        assertFalse(MeetingStateMachine.isManager(meeting, emptyList(), null))
    }

    @Test
    fun aRecordingStartsOnlyWithEveryAdmittedGrantAndALockedOrLostSeatDisconnects() {
        // "w" is still WAITING, so the passing case below shows that only admitted participants
        // need a grant: a and b grant, and w does not block.
        val admitted = listOf(participant("a"), participant("b"), participant("w", status = "WAITING"))
        assertTrue(MeetingStateMachine.allParticipantsConsented(admitted, listOf(consent("a"), consent("b")), "r"))
        // A single DENIED answer among the admitted is enough to block the start.
        assertFalse(MeetingStateMachine.allParticipantsConsented(admitted, listOf(consent("a"), consent("b", status = "DENIED")), "r"))
        // A grant given for another recording doesn't count, and with nobody admitted nothing starts.
        assertFalse(MeetingStateMachine.allParticipantsConsented(admitted, listOf(consent("a"), consent("b", "old")), "r"))
        assertFalse(MeetingStateMachine.allParticipantsConsented(emptyList(), listOf(consent("a")), "r"))

        // A fresh occurrence is neither locked nor cancelled, so an approved participant keeps the
        // seat.
        val open = MeetingOccurrence(id = "o")
        assertFalse(MeetingStateMachine.shouldDisconnect(open, participant("a")))
        assertTrue(MeetingStateMachine.shouldDisconnect(open.copy(locked = true), participant("a")))
        // A cancelled occurrence disconnects even when there is no participant entry at all.
        assertTrue(MeetingStateMachine.shouldDisconnect(open.copy(status = "CANCELLED"), null))
        // Losing the seat, such as status REMOVED, disconnects even in an open occurrence.
        assertTrue(MeetingStateMachine.shouldDisconnect(open, participant("a", status = "REMOVED")))

        // A token is renewed a minute before it expires, never sooner than 5 s nor later than 15 min.
        val now = Instant.parse("2030-01-07T10:00:00Z")
        // The token expires ten minutes after now: 600 000 ms minus the 60 000 ms lead gives 540
        // 000 ms.
        assertEquals(540_000L, MeetingStateMachine.refreshDelayMillis("2030-01-07T10:10:00Z", now))
        // With 30 s left, 30 000 − 60 000 is negative, so the delay is raised to the 5 000 ms
        // floor.
        assertEquals(5_000L, MeetingStateMachine.refreshDelayMillis("2030-01-07T10:00:30Z", now))
        // Two hours out gives 7 140 000 ms, which is capped at 900 000 ms (15 min).
        assertEquals(900_000L, MeetingStateMachine.refreshDelayMillis("2030-01-07T12:00:00Z", now))
        // An expiry that does not parse falls back to the 5 000 ms floor, so a renewal is tried
        // soon.
        assertEquals(5_000L, MeetingStateMachine.refreshDelayMillis("soon", now))
    }

    /** The directory's view model on the app's own HTTP stack, signed in as alice. */
    private fun directory(): MeetingDirectoryViewModel {
        // The application's okHttpClient is reused so that the requests go over the same stack the
        // running app uses.
        val app = RuntimeEnvironment.getApplication() as YsmApplication
        val api = AppModule.api(app.okHttpClient, Gson())
        val store = TokenStore(app)
        // login and save are called inside runBlocking, so the tokens are stored before the view
        // model exists to read them.
        runBlocking {
            val login = api.login(LoginRequest("alice", "alice-password-1"))
            // Each !! fails the test at once if the login answer lacks a token, expiry or user.
            store.save(AuthResponse(login.accessToken!!, login.refreshToken!!, login.accessTokenExpiresAt!!, login.user!!))
        }
        // The view model gets the meeting API, the general API and the store that now holds
        // alice's session.
        return MeetingDirectoryViewModel(AppModule.meetingApi(app.okHttpClient, Gson()), api, store)
    }

    /** Runs the main looper (and so the view model) until [done] holds. */
    private fun MeetingDirectoryViewModel.waitFor(done: (MeetingDirectoryUiState) -> Boolean): MeetingDirectoryUiState {
        // The deadline is WAIT_MS from now; past it, check throws and the message includes the
        // last state.
        val end = System.currentTimeMillis() + WAIT_MS
        while (!done(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${state.value}" }
            // The short sleep lets HTTP work on other threads finish; idle() then runs whatever it
            // posted to the main looper, which is where the state changes.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return state.value
    }

    /**
     * Only the recurrence rule varies between calls; the start falls on the Monday that the weekly
     * expectations below begin with.
     */
    private fun draft(rrule: String?) = MeetingDraft("Standup", 15, "UTC", "2030-01-07T09:00:00", rrule, null, true, "DISABLED")

    private fun startsOf(state: MeetingDirectoryUiState) = state.occurrences.map { it.startsAt }

    @Test
    fun aWeeklyRuleGivesItsDaysInOrderAClearedRuleLeavesOneOccurrenceAndAnUnknownRuleIsRefused() {
        val directory = directory()
        // BYDAY lists Wednesday before Monday on purpose, to show that the occurrences come out in
        // time order and not in rule order.
        directory.create(draft("FREQ=WEEKLY;BYDAY=WE,MO;COUNT=4"))
        // A successful save sets a notice, so the wait ends on the notice; a failure would surface
        // as an error instead and time out here.
        var state = directory.waitFor { !it.busy && it.notice != null }
        // COUNT=4 yields four starts, Monday, Wednesday, Monday, Wednesday, with the first at the
        // draft's own start time.
        assertEquals(
            listOf("2030-01-07T09:00:00Z", "2030-01-09T09:00:00Z", "2030-01-14T09:00:00Z", "2030-01-16T09:00:00Z"),
            startsOf(state),
        )

        // Clearing the rule sends it as null, which the server reads as "no recurrence".
        directory.clearMessages()
        directory.update(draft(null))
        state = directory.waitFor { !it.busy && it.notice != null }
        // The stored meeting keeps no rule after the update, not the earlier weekly one.
        assertNull(state.selectedMeeting!!.rrule)
        // Without a rule only the start remains, so the series has exactly one occurrence.
        assertEquals(listOf("2030-01-07T09:00:00Z"), startsOf(state))

        // Clearing first keeps the notice from the update above from standing in the state while
        // the next wait looks for an error.
        directory.clearMessages()
        directory.create(draft("FREQ=HOURLY"))
        state = directory.waitFor { !it.busy && it.error != null }
        // An unsupported frequency comes back as the generic message for an invalid or expired
        // request.
        assertEquals("请求无效或已过期，请检查后重试", state.error)
        // The refused create added nothing: the only meeting is the one made at the start of the
        // test.
        assertEquals(1, state.meetings.size)
    }

    @Test
    fun anEditFromAStaleCopyIsRefusedAndTheSeriesCancelsOnceReloaded() {
        val directory = directory()
        directory.create(draft(null))
        // opened keeps the revision from creation, which the rename below then sends.
        val opened = directory.waitFor { !it.busy && it.notice != null }.selectedMeeting!!
        // alice renames it from another device meanwhile.
        runBlocking { meetingApiAs("alice").updateMeeting(opened.id, UpdateMeetingRequest(title = "Renamed", revision = opened.revision)) }

        directory.clearMessages()
        // The view model still holds the revision from creation, and the rename has already been
        // saved against it, so this edit is refused with the content-changed message.
        directory.update(draft(null).copy(title = "Mine"))
        val refused = directory.waitFor { !it.busy && it.error != null }
        assertEquals("内容已发生变化，请刷新后重试", refused.error)
        // Reading the meeting back shows the refused edit wrote nothing: the other device's title
        // stands.
        assertEquals("Renamed", runBlocking { meetingApiAs("alice").meeting(opened.id) }.title)

        // Clearing here makes the wait after cancelSeries end only on the new notice.
        directory.clearMessages()
        // Opening reloads the meeting and with it the current revision; the wait also requires
        // loading to be done before the next action.
        directory.open(opened.id)
        directory.waitFor { it.selectedMeeting?.title == "Renamed" && !it.loading }
        // The cancel goes through now because it is sent from the reloaded copy.
        directory.cancelSeries()
        val cancelled = directory.waitFor { !it.busy && it.notice != null }
        assertNotNull(cancelled.selectedMeeting!!.cancelledAt)
        // The one occurrence of the rule-less series is marked CANCELLED, and the meeting itself
        // carries cancelledAt.
        assertEquals(listOf("CANCELLED"), cancelled.occurrences.map { it.status })
    }
}
