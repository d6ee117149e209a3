/*
 * Drives the meeting screens end to end under Robolectric, signed in as alice or bob against the
 * shared in-process StubServer backend. Each test launches the app through ProgramRule, reaches
 * the meeting directory through signInAndOpenMeetings, and works the screens by visible text
 * through show and click. Those helpers are built on reveal, a check meant to be polled that
 * scrolls any list toward its text. The tests read or change the backend directly, always under
 * its lock, to act as the other user's device or to check what was stored. Device hardware, the
 * meeting services and the screen-capture consent are simulated with Robolectric shadows.
 */
package com.telvania.chat.ui.meeting

import com.telvania.chat.tapWhenEnabled
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telvania.chat.HeldAnswer
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.api.CreateMeetingRequest
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingJoinRequest
import com.telvania.chat.data.api.UpdateMeetingParticipantRequest
import com.telvania.chat.meeting.MeetingService
import com.telvania.chat.meeting.ScreenRecordingService
import com.telvania.chat.meetingApiAs
import com.telvania.chat.openOnMeTab
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.host.ShadowMediaProjectionManager
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import java.time.Duration
import java.time.Instant
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The meeting jobs through the running program: the directory, the room, and recordings. */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val app = RuntimeEnvironment.getApplication()
    private val backend = StubServer.backend

    /**
     * Looks the user up under the backend's lock; the !! throws at once if no such user is seeded.
     */
    private fun userId(name: String) = synchronized(backend) { backend.userByName(name)!!.user.id }

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun signInAndOpenMeetings(name: String, password: String) {
        scenario = program.launch()
        compose.signIn(name, password)
        // Moves on only once the backend counts this user as connected, so the pushed changes the
        // tests rely on can reach the app.
        compose.waitFor { synchronized(backend) { backend.isConnected(userId(name)) } }
        compose.openOnMeTab("会议")
        show("语音视频会议")
    }

    /** A one-off meeting that alice schedules from her own device, with bob invited. */
    private fun aliceSchedules(title: String, waitingRoom: Boolean, recordingPolicy: String = "DISABLED"): Meeting = runBlocking {
        meetingApiAs("alice").createMeeting(
            CreateMeetingRequest(
                title, 30, "UTC", "2030-01-07T10:00:00", waitingRoomEnabled = waitingRoom,
                recordingPolicy = recordingPolicy, participantIds = listOf(userId("bob")),
            ),
        )
    }

    /** The directory takes one change at a time; the last is done once the review actions are enabled again. */
    private fun directoryIdle() =
        compose.waitFor { reveal("降为参与者") && compose.onAllNodes(hasText("降为参与者") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Callers index this list and take element 0 as the first occurrence.
     */
    private fun occurrencesOf(meetingId: String) = synchronized(backend) { backend.meetings.meetings.getValue(meetingId).occurrences.values.toList() }

    /**
     * Whether a node on screen shows [text]; if none does, whichever list holds it scrolls to it,
     * to be seen on the next check once the scroll has settled.
     */
    private fun reveal(text: String): Boolean {
        val shown = compose.onAllNodesWithText(text)
        // Only the first matching node is checked, so a match that is off screen still leads to a
        // scroll.
        if (shown.fetchSemanticsNodes().isNotEmpty() && shown[0].isDisplayed()) return true
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Every scrollable container is asked to scroll; runCatching swallows the failure from
        // lists that do not hold the text. False is returned even after a scroll, so the caller's
        // next check confirms the node really is displayed.
        repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        return false
    }

    private fun show(text: String) = compose.waitFor { reveal(text) }

    /**
     * Clicks the first node showing [text] once it is enabled, through its click action, as a
     * notice may lie over it.
     */
    private fun click(text: String) {
        // Showing first scrolls an off-screen target into view before the tap is attempted.
        show(text)
        compose.tapWhenEnabled(hasText(text) and hasClickAction())
    }

    @Test
    fun theHostSchedulesAWeeklySeriesAdmitsAndPromotesAnInviteeAndLocksAndCancelsOccurrences() {
        // Making them contacts is what puts bob among the toggles in the meeting editor.
        synchronized(backend) { backend.addContacts(userId("alice"), userId("bob")) }
        signInAndOpenMeetings("alice", "alice-password-1")

        compose.onNodeWithContentDescription("创建多人会议").performClick()
        // Clears the editor's prefilled title before typing the new one.
        compose.onNodeWithText("会议标题").performTextClearance()
        compose.onNodeWithText("会议标题").performTextInput("周会")
        click("每周")
        show("bob")
        // The contacts come last in the editor.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        click("保存")
        show("主持人：alice")
        // single() fails the test if the save created more than one meeting, or none.
        val meeting = synchronized(backend) { backend.meetings.meetings.values.single().meeting }
        assertEquals("RRULE:FREQ=WEEKLY", meeting.rrule)
        val (first, second) = occurrencesOf(meeting.id)
        // The strings must match exactly: if the first occurrence starts at 10:00:00Z, the second
        // must be the same instant seven days on, printed by Instant.toString. The destructuring
        // on the line above already needs at least two occurrences.
        assertEquals(Instant.parse(first.occurrence.startsAt).plus(Duration.ofDays(7)).toString(), second.occurrence.startsAt)

        // bob asks to join the first occurrence from his device and waits; alice admits him and makes him co-host.
        runBlocking { meetingApiAs("bob").join(meeting.id, first.occurrence.id, MeetingJoinRequest()) }
        // The refresh button is disabled while the directory still loads.
        compose.tapWhenEnabled(hasContentDescription("刷新会议室"))
        show("PARTICIPANT · WAITING")
        click("准入")
        show("PARTICIPANT · APPROVED")
        click("设联合管理员")
        show("CO_HOST · APPROVED")
        // Waiting here keeps the lock from being sent while the co-host change is still in flight.
        directoryIdle()

        click("锁定")
        show("SCHEDULED · 已锁定")
        directoryIdle()
        click("取消此实例")
        // Exactly one cancelled occurrence shows that only the chosen instance was cancelled, not
        // the series.
        compose.waitFor { occurrencesOf(meeting.id).count { it.occurrence.status == "CANCELLED" } == 1 }
        // Element 0 is the occurrence that was locked, so the lock must survive its cancellation.
        assertEquals(true, occurrencesOf(meeting.id)[0].occurrence.locked)
    }

    @Test
    fun goingBackWhileTheListIsFetchedAfterCancellingASeriesKeepsTheList() {
        // Scheduled before launch, so the first directory load already lists the meeting.
        aliceSchedules("周会", waitingRoom = false)
        // The stand-in holds back the first list answer that shows the cancellation.
        val list = HeldAnswer("/api/v1/meetings", "cancelledAt")
        signInAndOpenMeetings("alice", "alice-password-1")
        click("周会")
        click("取消整个会议系列")
        click("确认取消")
        show("系列已取消")
        // The back press must happen while the list answer showing the cancellation is still
        // outstanding.
        compose.waitFor { list.held }
        compose.onNodeWithContentDescription("返回").performClick()
        show("多人会议室")
        // The held list answer arrives only after the screen has changed; the two checks that
        // follow show the list screen is kept and the detail screen does not come back.
        list.release()
        show("会议系列及未开始实例已取消")
        compose.onNodeWithText("多人会议室").assertExists()
        compose.onNodeWithText("系列已取消").assertDoesNotExist()
    }

    /** alice opens her meeting in the directory; from then on the service fails to answer for it, though the list still comes. */
    private fun aliceOpensHerMeetingWhoseOwnReadThenFails() {
        val meeting = aliceSchedules("周会", waitingRoom = false)
        signInAndOpenMeetings("alice", "alice-password-1")
        click("周会")
        show("主持人：alice")
        // Installed only after the detail has loaded, so the first read succeeds. Only a GET on
        // this meeting's own path gets a 503; the list path and every other request are answered
        // as usual.
        StubServer.beforeAnswer = { request, response ->
            if (request.method == "GET" && request.requestUrl?.encodedPath == "/api/v1/meetings/${meeting.id}") response.setResponseCode(503)
        }
    }

    @Test
    fun aRefreshWhoseOpenMeetingFailsToLoadShowsTheErrorAndCanBeTriedAgain() {
        aliceOpensHerMeetingWhoseOwnReadThenFails()
        compose.tapWhenEnabled(hasContentDescription("刷新会议室"))
        show("服务暂时不可用，请稍后重试")
        // The second tap can only land once the refresh button is enabled again after the failure,
        // so it shows that the action can be retried.
        compose.tapWhenEnabled(hasContentDescription("刷新会议室"))
    }

    @Test
    fun aRoomWhoseMeetingFailsToLoadSaysWhyItCannotJoin() {
        aliceOpensHerMeetingWhoseOwnReadThenFails()
        click("开始 / 加入")
        show("开始网络检测")
        show("服务暂时不可用，请稍后重试")
    }

    @Test
    fun anInviteeChecksDevicesAndNetworkWaitsToBeAdmittedThenTalksAndLeaves() {
        // The waiting room is on, so bob is held back until alice admits him.
        val meeting = aliceSchedules("站会", waitingRoom = true)
        // The device: a headset whose microphone hears a tone, a front camera, and both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // A single wired-headset input yields the "检测到 1 个输入" count checked below.
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // A single front-facing camera registered under id "0" yields "检测到 1 个设备".
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The sleep paces each read at about 20 ms, so the recorder's loop does not spin.
                Thread.sleep(20)
                // A sine with a period of 32 samples and amplitude 8000: i = 8 gives 8000, i = 16
                // gives 0 and i = 24 gives -8000, repeating for every buffer.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(i * 2 * PI / 32)).toInt().toShort()
                return sizeInShorts
            }
        } }
        signInAndOpenMeetings("bob", "bob-password-22")

        click("站会")
        click("开始 / 加入")
        show("麦克风：已授权；检测到 1 个输入")
        show("摄像头：已授权；检测到 1 个设备")
        click("开始网络检测")
        // substring = true matches the step count inside a longer progress line.
        compose.waitFor { compose.onAllNodesWithText("已完成 3 步", substring = true).fetchSemanticsNodes().isNotEmpty() }
        show("入会时开启摄像头")
        // Picks the toggle whose sibling is the camera label, not any other toggle on screen.
        compose.onNode(isToggleable() and hasAnySibling(hasText("入会时开启摄像头"))).performClick()
        click("开始设备预览")
        show("正在实时检测麦克风输入")
        click("获取参会 Token")
        show("你在等待室中")
        // The room has read who is waiting, so the join is done and the next change retries it.
        compose.waitFor { var read = false; scenario.onActivity { read = it.meetingManager.state.value.participants.isNotEmpty() }; read }

        // alice, from her device, admits bob; the pushed change lets him in.
        runBlocking {
            val alice = meetingApiAs("alice")
            val occurrence = alice.occurrences(meeting.id).items.single()
            val bob = alice.participants(meeting.id, occurrence.id).items.single { it.user.username == "bob" }
            // The approval carries the revision just read from the occurrence list; the two
            // single() calls fail if that list or bob's entry is not unique.
            alice.updateParticipant(meeting.id, occurrence.id, bob.id, UpdateMeetingParticipantRequest("APPROVE", occurrence.revision))
        }
        show("我的画面")
        show("扬声器已开启")
        // The meeting's foreground service runs under the meeting's title; tapping its notification
        // from elsewhere in the app brings the room back.
        compose.waitFor {
            // Waits for a MeetingService start intent that carries the meeting's title as its
            // "title" extra.
            shadowOf(app).allStartedServices
                .any { it.component?.className == MeetingService::class.java.name && it.getStringExtra("title") == "站会" }
        }
        val start = shadowOf(app).allStartedServices.last { it.getStringExtra("title") == "站会" }
        // Builds and starts a real service instance from that intent, since Robolectric only
        // records the start; 0 is the flags and 1 the start id.
        val service = Robolectric.buildService(MeetingService::class.java, start).create().startCommand(0, 1).get()
        // The intent saved in the foreground notification's content PendingIntent is what a tap on
        // the notification would deliver.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        compose.onNodeWithContentDescription("返回").performClick()
        show("主持人：alice")
        // onNewIntent is protected in Activity, so reflection is used to hand the tap's intent to
        // the running activity.
        scenario.onActivity { activity ->
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, tap)
        }
        show("扬声器已开启")
        click("静音")
        show("取消静音")
        click("关闭摄像头")
        show("开启摄像头")
        click("关闭扬声器")
        show("扬声器已关闭")
        click("离开会议")
        show("会议已结束")
    }

    /** alice joins her own meeting, which allows cloud recording, and is in the room. */
    private fun aliceInHerRecordableMeeting() {
        // The ALLOWED recording policy is what makes the cloud and local recording controls
        // available in these tests.
        aliceSchedules("录制会", waitingRoom = false, recordingPolicy = "ALLOWED")
        // Only the microphone permission is granted and no input devices are set, so the check
        // reads 0 inputs.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInAndOpenMeetings("alice", "alice-password-1")
        click("录制会")
        click("开始 / 加入")
        show("麦克风：已授权；检测到 0 个输入")
        click("获取参会 Token")
        // The link's figures come once the connection is complete.
        show("LiveKit RTT：30 ms")
    }

    @Test
    fun theHostRecordsToTheCloudWithConsentAndOpensThePlayback() {
        aliceInHerRecordableMeeting()

        click("申请云录制")
        show("同意录制")
        click("同意录制")
        // Consent has to be gone from the screen before the host starts recording on it.
        compose.waitFor { compose.onAllNodesWithText("同意录制").fetchSemanticsNodes().isEmpty() }
        click("所有人同意后开始")
        show("停止云录制")
        click("停止云录制")
        show("获取 10 分钟播放链接")
        click("获取 10 分钟播放链接")
        show("云录制回放")
    }

    @Test
    @Config(shadows = [ShadowMediaProjectionManager::class])
    fun theScreenIsRecordedLocallyAfterTheSystemConsentUntilStopped() {
        aliceInHerRecordableMeeting()
        lateinit var activity: MainActivity
        // The activity is needed to read and answer the consent request it starts.
        scenario.onActivity { activity = it }

        click("开始本机录制")
        // The system's consent screen answers as the user allows the capture.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // The screen recording service's start intent appears only after the consent result has
        // been handled.
        compose.waitFor { shadowOf(app).allStartedServices.any { it.action == ScreenRecordingService.ACTION_START } }
        val start = shadowOf(app).allStartedServices.last { it.action == ScreenRecordingService.ACTION_START }
        // The built controller is kept, so the stop intent below reaches the same service
        // instance.
        val service = Robolectric.buildService(ScreenRecordingService::class.java, start).create().startCommand(0, 1)
        show("停止本机录制")
        compose.onNodeWithText("状态：RECORDING", substring = true).assertExists()

        click("停止本机录制")
        compose.waitFor { shadowOf(app).allStartedServices.any { it.action == ScreenRecordingService.ACTION_STOP } }
        val stop = shadowOf(app).allStartedServices.last { it.action == ScreenRecordingService.ACTION_STOP }
        // The same instance handles the stop with start id 2, after the start handled with id 1.
        service.withIntent(stop).startCommand(0, 2)
        show("开始本机录制")
        compose.onNodeWithText("状态：IDLE", substring = true).assertExists()
    }
}
