package com.telvania.chat.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.google.gson.Gson
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.CallAnswerEvent
import com.telvania.chat.data.api.CallEvent
import com.telvania.chat.data.api.CallOfferEvent
import com.telvania.chat.data.api.CallSignal
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.CreateCallRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.data.api.WsEnvelope
import com.telvania.chat.di.AppModule
import com.telvania.chat.programComposeRule
import com.telvania.chat.signIn
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 1:1 calls of alice's app (MainActivity) with bob, whose phone is played here: signed in at the
 * stand-in on a socket of its own, with a WebRTC engine of its own.
 */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule()

    private val backend = StubServer.backend
    private val gson = Gson()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityScenario<MainActivity>
    private lateinit var bob: OtherPhone
    private lateinit var conversationId: String
    private val database by lazy { AppModule.database(app) }

    @Before
    fun bobMessagesAliceWhoSignsIn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val aliceId = synchronized(backend) { backend.userByName("alice")!!.user.id }
        activity = program.launch()
        bob = OtherPhone("bob")
        synchronized(backend) { backend.addContacts(aliceId, bob.id) }
        conversationId = bob.post("conversations/direct", UserIdRequest(aliceId), Conversation::class.java).id
        bob.post("conversations/$conversationId/messages", mapOf("clientMsgId" to UUID.randomUUID().toString(), "type" to "TEXT", "text" to "在吗"), Message::class.java)
        compose.signIn("alice", "alice-password-1")
        // Her app's first sync on its socket applies bob's message and stores its cursor; the
        // socket is ready after it. (Were a call started before, the app would resync it from the
        // server then, and a RINGING answer may land after bob's accept.)
        waitOnApp { runBlocking { database.chatDao().eventCursor() } != null }
    }

    /** Waits for [condition] while the app's work on the main thread runs (the main looper is let run). */
    private fun waitOnApp(condition: () -> Boolean) = compose.waitFor {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @After
    fun hangUpBob() {
        bob.close()
        database.close()
    }

    /**
     * Moves the device's clock past the 10 s signalling timeout, a second at a time so that the
     * engine's reports reach the app meanwhile, and checks that the call is still connected with no
     * recovery started and no error shown.
     */
    private fun staysConnectedPastTheSignalingTimeout() {
        repeat(11) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        compose.waitForIdle()
        activity.onActivity { assertEquals(CallPhase.CONNECTED to null, it.callManager.state.value.let { state -> state.phase to state.error }) }
        compose.onNodeWithText("已连接").assertExists()
        assertTrue(compose.onAllNodesWithText("连接中断，正在恢复通话…").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun anIncomingCallRingsAndAcceptingItConnectsTheMediaWithTheCaller() {
        val call = bob.post("calls", CreateCallRequest(conversationId, "AUDIO"), Call::class.java)
        compose.waitForText("接听")
        // Closed, the call screen comes back from the incoming notification (openCallFromIntent).
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitForText("通讯录")
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL }
        activity.onActivity { getInstrumentation().callActivityOnNewIntent(it, shadowOf(ringing.contentIntent).savedIntent) }
        compose.waitForText("接听")

        compose.onNodeWithContentDescription("接听").performClick()
        bob.await("call.updated", CallEvent::class.java) { it.call.status == "ACCEPTED" }
        bob.offer(call.id)
        compose.waitForText("已连接")
        assertEquals("CONNECTED", synchronized(backend) { backend.calls.getValue(call.id).status })
        // The call stays connected past the signalling timeout, and again after bob restarts ICE.
        staysConnectedPastTheSignalingTimeout()
        bob.offer(call.id, iceRestart = true)
        staysConnectedPastTheSignalingTimeout()
    }

    @Test
    fun aStartedVideoCallConnectsItsControlsWorkAndHangingUpEndsItOnBothPhones() {
        compose.waitForText("bob")
        compose.onAllNodesWithText("bob")[0].performClick()
        compose.waitForText("输入消息")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitForText("视频通话")
        compose.onNodeWithText("视频通话").performClick()
        compose.waitForText("取消呼叫")
        val call = bob.await("call.incoming", CallEvent::class.java).call
        assertEquals("alice" to "VIDEO", call.caller.username to call.type)

        bob.send(CallSignal("accept", call.id))
        bob.answer(call.id)
        compose.waitForText("已连接")
        compose.onNodeWithContentDescription("静音").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("切换摄像头").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("取消静音")
        // The call's audio setup turns the speaker on for video; it may still be under way, so the
        // speaker is turned off again while the button offers to turn it off.
        compose.waitFor {
            val on = compose.onAllNodesWithContentDescription("关闭扬声器")
            on.fetchSemanticsNodes().isEmpty() || false.also { on[0].performSemanticsAction(SemanticsActions.OnClick) }
        }
        compose.waitForText("扬声器")
        activity.onActivity { assertFalse(it.callManager.state.value.frontCamera) }
        compose.onNodeWithContentDescription("结束").performClick()
        compose.waitForText("通话已结束 · HANGUP")
        bob.await("call.updated", CallEvent::class.java) { it.call.status == "ENDED" && it.call.endReason == "HANGUP" }
    }

    /** Bob's phone: the stand-in's client over REST and the socket, and a peer connection. */
    private inner class OtherPhone(name: String) : PeerConnection.Observer {
        private val user = synchronized(backend) { backend.userByName(name)!! }
        val id = user.user.id
        private val token = synchronized(backend) { backend.openSession(user, "$name's phone").accessToken }
        private val baseUrl = StubServer.start()
        private val client = OkHttpClient()
        private val frames = CopyOnWriteArrayList<WsEnvelope>()
        private val socket = client.newWebSocket(request("ws").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames += gson.fromJson(text, WsEnvelope::class.java)
            }
        })
        private var callId = ""
        private val peer: PeerConnection by lazy {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            factory.createPeerConnection(PeerConnection.RTCConfiguration(ArrayList()), this).also {
                it.addTrack(factory.createAudioTrack("bob-audio", factory.createAudioSource(MediaConstraints())), listOf("bob"))
            }
        }

        init {
            compose.waitFor { synchronized(backend) { backend.isConnected(user.user.id) } }
        }

        private fun request(path: String) =
            Request.Builder().url("$baseUrl/api/v1/$path").header("Authorization", "Bearer $token")

        fun <T> post(path: String, body: Any, type: Class<T>): T {
            val json = gson.toJson(body).toRequestBody("application/json".toMediaType())
            return client.newCall(request(path).post(json).build()).execute().use { gson.fromJson(it.body!!.string(), type) }
        }

        fun send(signal: CallSignal) = assertTrue(socket.send(gson.toJson(signal)))

        /** Waits for a frame of [type] whose data passes [test], and returns that data. */
        fun <T : Any> await(type: String, dataType: Class<T>, test: (T) -> Boolean = { true }): T {
            var found: T? = null
            waitOnApp {
                found = frames.filter { it.type == type }.map { gson.fromJson(it.data, dataType) }.firstOrNull(test)
                found != null
            }
            return found!!
        }

        /** As the caller: offers the media, or with [iceRestart] new ICE credentials, then applies the answer. */
        fun offer(callId: String, iceRestart: Boolean = false) {
            this.callId = callId
            val constraints = MediaConstraints().apply { if (iceRestart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) }
            val offer = Sdp().also { peer.createOffer(it, constraints) }.created
            peer.setLocalDescription(Sdp(), offer)
            // Only the answer to this offer is awaited below.
            frames.clear()
            send(CallSignal("offer", callId, sdp = offer.description))
            val answer = await("call.answer", CallAnswerEvent::class.java) { it.callId == callId }
            peer.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.ANSWER, answer.sdp))
        }

        /** As the callee: answers the caller's offer. */
        fun answer(callId: String) {
            this.callId = callId
            val offer = await("call.offer", CallOfferEvent::class.java) { it.callId == callId }
            peer.setRemoteDescription(Sdp(), SessionDescription(SessionDescription.Type.OFFER, offer.sdp))
            val answer = Sdp().also { peer.createAnswer(it, MediaConstraints()) }.created
            peer.setLocalDescription(Sdp(), answer)
            send(CallSignal("answer", callId, sdp = answer.description))
        }

        fun close() {
            socket.close(1000, null)
        }

        override fun onIceCandidate(candidate: IceCandidate) =
            send(CallSignal("ice", callId, candidate = candidate.sdp, sdpMid = candidate.sdpMid, sdpMLineIndex = candidate.sdpMLineIndex))

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /** The engine answers on the calling thread, so the result is there when the call returns. */
    private class Sdp : SdpObserver {
        lateinit var created: SessionDescription
        override fun onCreateSuccess(sdp: SessionDescription) { created = sdp }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = throw AssertionError(error)
        override fun onSetFailure(error: String) = throw AssertionError(error)
    }
}
