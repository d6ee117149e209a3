/*
 * Runs one voice or video call at a time over WebRTC: it creates or accepts calls through the API,
 * exchanges offer, answer, ICE and control signals over the realtime client, and publishes what
 * the UI needs as a single LocalCallState flow. Server call events, realtime signals and network
 * changes enter through public entry points that launch onto a main-thread scope, so the peer,
 * track and job fields are mostly touched from coroutines on that dispatcher. preparePeer builds
 * the peer connection, the audio track and, for video calls, the camera, then starts network
 * monitoring and a periodic stats loop that adapts video quality. Signaling and media timeouts
 * trigger recovery, which restarts ICE on the caller side or waits again for media on the callee
 * side while the call is connecting or connected. clearMedia tears every resource and job down
 * whenever a call ends, is reset or a new one begins.
 */
package com.telvania.chat.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import com.telvania.chat.data.api.AndroidNetworkMonitor
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.CallSignal
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.CreateCallRequest
import com.telvania.chat.data.api.NetworkMonitor
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.ReliabilityDiagnostics
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.util.userErrorMessage
import com.telvania.chat.util.userMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.collections.eachCount
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Bound as a Hilt singleton, so the whole app shares one call state and one set of WebRTC
 * resources.
 */
@Singleton
class CallManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val api: ApiService,
    private val realtime: RealtimeClient,
    private val store: TokenStore,
    private val clientConfig: ClientConfigManager
) {
    /**
     * SupervisorJob keeps one failed child (a stats task, a timeout) from cancelling the others,
     * and Main.immediate runs launched work on the main thread, inline when the caller is already
     * on it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(LocalCallState())
    val state: StateFlow<LocalCallState> = _state.asStateFlow()

    /**
     * Renderers must be initialised with this context so they share the EGL context used by the
     * encoder, decoder and camera texture helper.
     */
    val eglContext: EglBase.Context get() = eglBase.eglBaseContext
    private val eglBase by lazy { EglBase.create() }
    private val factory by lazy {
        // The companion-level flag makes the process-wide WebRTC initialisation run at most once,
        // even though the factory itself is built lazily per instance.
        if (webrtcInitialized.compareAndSet(false, true)) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
            )
        }
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    internal var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoSender: RtpSender? = null
    /**
     * Reset to HIGH by clearMedia, so every call starts at full quality and the stats loop only
     * steps it down or up from there.
     */
    private var currentVideoQuality: VideoQuality = VideoQuality.HIGH
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localRenderer: SurfaceViewRenderer? = null
    internal var remoteRenderer: SurfaceViewRenderer? = null
    internal var remoteTrack: VideoTrack? = null
    private var statsJob: Job? = null
    /**
     * Both objects keep history between samples; clearMedia resets them so one call's metrics
     * never bias the next.
     */
    private var statsTracker = CallStatsTracker()
    private var qualityPolicy = MediaQualityPolicy()

    /**
     * Holds an offer that arrived while the call was still ringing; accept applies it once the
     * peer exists.
     */
    internal var pendingOffer: PendingOffer? = null
    internal val pendingIce = PendingIceQueue<IceCandidate>()
    internal val signalGuard = CallSignalGuard()
    private var resyncJob: Job? = null
    private var recoveryJob: Job? = null
    internal var signalingTimeoutJob: Job? = null
    internal var mediaTimeoutJob: Job? = null
    /**
     * Decides who drives negotiation: only the caller sends offers, both initial and on recovery,
     * while the callee only answers.
     */
    internal var isCaller = false
    /**
     * Set once the connection has reached CONNECTED; applyOffer uses it to treat a failed
     * renegotiation as recoverable instead of ending the call.
     */
    internal var hasConnected = false
    /**
     * Guards beginOffer across its suspension points so two offers are never created at the same
     * time for one peer.
     */
    private var offerInProgress = false

    private val audioManager by lazy { context.getSystemService(AudioManager::class.java)!! }
    private val networkMonitor: NetworkMonitor by lazy { AndroidNetworkMonitor(context) }
    internal var networkJob: Job? = null
    internal var networkStarted = false
    /**
     * Set when monitoring starts so the first callback, which reports the network already in use,
     * does not trigger a recovery.
     */
    internal var skipInitialNetworkCallback = false
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Captured by requestAudioFocus before switching to communication mode and written back by
     * clearMedia.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false

    // region Outgoing
    fun startOutgoing(conversationId: String, type: String) {
        // A remotely disabled feature flag ends here with a fresh state that only carries the
        // error, without touching the API.
        if (!clientConfig.isEnabled("calls.create")) {
            _state.value = LocalCallState(error = "当前已暂停发起通话")
            return
        }
        // Any other type throws on the caller's thread before anything is launched.
        require(type == "AUDIO" || type == "VIDEO") { "不支持的通话类型" }
        // Only one call at a time: a request made while ringing, dialing or in a call is silently
        // ignored.
        if (_state.value.phase != CallPhase.IDLE && _state.value.phase != CallPhase.ENDED) return
        Log.i(TAG, "outgoing type=$type")
        scope.launch {
            var call: Call? = null
            try {
                // Clears leftovers from an ended call before the new one is created.
                clearMedia()
                call = api.createCall(CreateCallRequest(conversationId, type))
                // isCaller is set only after the server has accepted the request, so a failed
                // create leaves the previous role untouched.
                isCaller = true
                Log.i(TAG, "created callId=${call.id}")
                _state.value = CallStateMachine.outgoing(call)
                CallService.start(context, call)
            } catch (error: Exception) {
                Log.e(TAG, "outgoing failed callId=${call?.id}", error)
                // If the call was created but a later step failed, a best-effort cancel tells the
                // callee to stop ringing; a failed send is ignored.
                call?.let { runCatching { send(CallSignal("cancel", it.id)) } }
                // With a created call the state moves to ended with the reason and the error;
                // without one it becomes an empty state carrying only the error message.
                _state.value = call?.let { CallStateMachine.locallyEnded(_state.value, "发起失败").copy(error = error.userMessage()) } ?: LocalCallState(error = error.userMessage())
                clearMedia()
            }
        }
    }

    fun accept() {
        val call = _state.value.call ?: return
        // Accepting is allowed only from INCOMING; a second tap after the phase changes does
        // nothing.
        if (_state.value.phase != CallPhase.INCOMING) return
        Log.i(TAG, "accept callId=${call.id}")
        scope.launch {
            try {
                isCaller = false
                // The accept signal goes out before the peer is built; if the realtime link is
                // down, send throws and the state only gains an error, staying in INCOMING so the
                // user can retry.
                send(CallSignal("accept", call.id))
                _state.value = CallStateMachine.reduce(_state.value, call.copy(status = "ACCEPTED"))
                // The status is set to ACCEPTED locally instead of waiting for the server event,
                // so the UI moves on at once.
                preparePeer(call)
                CallService.start(context, call)
                // If no offer arrives and the connection is not made within the signaling timeout,
                // recovery starts.
                armSignalingTimeout(call.id)
                // An offer that came in while ringing is taken out of the field before it is
                // applied, so it is never applied twice.
                pendingOffer?.let {
                    pendingOffer = null
                    applyOffer(call.id, it)
                }
            } catch (error: Exception) {
                Log.e(TAG, "accept failed callId=${call.id}", error)
                _state.value = _state.value.copy(error = error.userMessage())
            }
        }
    }

    /**
     * Each of these three sends its signal on a best-effort basis and then ends the call locally
     * with the matching reason.
     */
    fun reject() = finishWithSignal("reject", "REJECTED")

    fun cancelOutgoing() = finishWithSignal("cancel", "CANCELLED")

    fun hangUp() = finishWithSignal("hangup", "HANGUP")

    /**
     * Picks the end action from the phase: INCOMING rejects, DIALING cancels, CONNECTING or
     * CONNECTED hangs up, and IDLE or ENDED does nothing.
     */
    fun finish() {
        when (_state.value.phase) {
            CallPhase.INCOMING -> reject()
            CallPhase.DIALING -> cancelOutgoing()
            CallPhase.CONNECTING, CallPhase.CONNECTED -> hangUp()
            else -> Unit
        }
    }

    /**
     * Unlike finish, this always clears media and returns to an empty state; a hangup is sent
     * first only while a call is still live.
     */
    fun reset() {
        val current = _state.value
        Log.i(TAG, "reset callId=${current.call?.id} phase=${current.phase}")
        if (current.phase != CallPhase.IDLE && current.phase != CallPhase.ENDED) current.call?.id?.let { runCatching { send(CallSignal("hangup", it)) } }
        clearMedia(); _state.value = LocalCallState()
    }
    /**
     * Only an ended or idle call is cleared, so a dismiss that races with a new incoming call
     * cannot drop it.
     */
    fun dismissEnded() { if (_state.value.phase == CallPhase.ENDED || _state.value.phase == CallPhase.IDLE) { clearMedia(); _state.value = LocalCallState() } }
    // endregion

    // region Media controls
    fun toggleMute() {
        // Before the peer exists only the state flips; preparePeer later creates the audio track
        // enabled or disabled to match it.
        val muted = !_state.value.muted
        audioTrack?.setEnabled(!muted)
        _state.value = _state.value.copy(muted = muted)
    }

    fun toggleSpeaker() {
        val enabled = !_state.value.speakerOn
        // requestAudioFocus overrides this at peer creation, turning the speaker on for video and
        // off for audio.
        audioManager.isSpeakerphoneOn = enabled
        _state.value = _state.value.copy(speakerOn = enabled)
    }

    /**
     * Does nothing for audio calls, where no capturer exists; the result arrives later through the
     * handler callbacks.
     */
    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) {
                _state.value = _state.value.copy(frontCamera = front)
                // The local preview is mirrored only for the front camera, so the user sees
                // themselves as in a mirror.
                localRenderer?.setMirror(front)
            }
            override fun onCameraSwitchError(description: String) {
                _state.value = _state.value.copy(error = "无法切换摄像头")
            }
        })
    }

    /**
     * Tracks that already exist get their sinks now; tracks created later are attached at creation
     * time in startVideo and receiveRemoteVideo.
     */
    fun attachRenderers(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) {
        localRenderer = local; remoteRenderer = remote
        videoTrack?.addSink(local); remoteTrack?.addSink(remote)
        local.setMirror(_state.value.frontCamera)
    }

    /**
     * Must be called when the views go away; otherwise the tracks keep sending frames to released
     * surfaces.
     */
    fun detachRenderers() {
        videoTrack?.removeSink(localRenderer)
        remoteTrack?.removeSink(remoteRenderer)
        localRenderer = null; remoteRenderer = null
    }
    // endregion

    // region Events
    fun onCall(call: Call) {
        // Server call events can come from any thread; handling them on the scope serialises them
        // with the rest of the state changes.
        scope.launch { handleCall(call) }
    }

    private suspend fun handleCall(call: Call) {
        Log.i(TAG, "callEvent callId=${call.id} status=${call.status} reason=${call.endReason} phase=${_state.value.phase}")
        // Events are ignored when no user is logged in, because incoming calls are matched against
        // that user's id.
        val user = store.currentUser() ?: return
        // Read after that suspending read, so a change made meanwhile (the peer connecting) is not
        // written over.
        val current = _state.value
        // Events for the active call update it; any other call is only taken up as a new incoming
        // call.
        if (current.call?.id == call.id) {
            // Computed before reduce, which may move the phase away from DIALING; for example, a
            // DIALING caller receiving ACCEPTED starts the offer, while a repeated ACCEPTED event
            // later finds a different phase and does not.
            val shouldBeginOffer = isCaller && current.phase == CallPhase.DIALING && call.status == "ACCEPTED"
            _state.value = CallStateMachine.reduce(current, call)
            if (shouldBeginOffer) beginOffer(call)
            // An ENDED event from the server needs no hangup signal, since the other side or the
            // server already ended it.
            if (call.status == "ENDED") endLocally(call.endReason ?: "ENDED", signal = false)
        } else if ((current.phase == CallPhase.IDLE || current.phase == CallPhase.ENDED) &&
            call.status == "RINGING" && call.callee.id == user.id) {
            // clearMedia runs before the incoming state is set, because it stops the call service
            // and would otherwise dismiss the new ring.
            clearMedia(); isCaller = false; _state.value = CallStateMachine.incoming(call)
            CallService.showIncoming(context, call)
        }
    }

    /**
     * Pulls the server's view of the active call, for example after the realtime link reconnects;
     * nothing happens when idle, ended or already resyncing.
     */
    fun resyncActiveCall() {
        val current = _state.value.call ?: return
        val callId = current.id ?: return
        if (_state.value.phase == CallPhase.IDLE || _state.value.phase == CallPhase.ENDED) return
        if (resyncJob?.isActive == true) return
        resyncJob = scope.launch {
            try {
                val call = api.call(callId)
                // Ignore the result if the active call changed meanwhile.
                if (_state.value.call?.id == callId) handleCall(call)
            } catch (error: Exception) {
                // A failed resync is only logged; the local state stays as it is until the next
                // event or resync.
                Log.w(TAG, "call resync failed callId=$callId", error)
            }
        }
    }

    private fun startNetworkMonitor() {
        // Called on every peer creation; the flag keeps a second monitor from being registered
        // during one call.
        if (networkStarted) return
        networkStarted = true
        skipInitialNetworkCallback = true
        runCatching {
            networkMonitor.start {
                scope.launch(block = NetworkChangeCheck(this))
            }
        }.onFailure {
            // Resetting the flag lets the next preparePeer try again.
            networkStarted = false
            Log.w(TAG, "network monitor unavailable", it)
        }
    }

    /**
     * The first call after startNetworkMonitor is swallowed and clears the skip flag; every later
     * one schedules a debounced check.
     */
    private suspend fun handleNetworkChange() {
        if (skipInitialNetworkCallback) {
            skipInitialNetworkCallback = false
            return
        }
        // Debounce: with callbacks at 0 ms, 100 ms and 300 ms, the first two jobs are cancelled
        // and only one check runs, at 700 ms.
        networkJob?.cancel()
        networkJob = scope.launch {
            delay(NETWORK_DEBOUNCE_MS)
            val callId = _state.value.call?.id ?: return@launch
            val phase = _state.value.phase
            // A live call tries to recover its media path; otherwise the server state is fetched
            // and fed to handleCall, and a failed fetch is ignored.
            if ((phase == CallPhase.CONNECTING || phase == CallPhase.CONNECTED) && canRecover(callId)) {
                recoverConnection(callId, "NETWORK_CHANGED")
            } else runCatching {
                api.call(callId)
            }.onSuccess { handleCall(it) }
        }
    }

    fun onOffer(
        callId: String,
        sdp: String,
        epoch: Long? = null,
        signalId: String? = null,
        clientTs: Long? = null
    ) {
        // Handling moves onto the scope, so realtime callbacks never touch peer state from their
        // own thread.
        scope.launch { processOffer(callId, epoch, signalId, sdp, clientTs) }
    }

    fun onAnswer(
        callId: String,
        sdp: String,
        epoch: Long? = null,
        signalId: String? = null,
        clientTs: Long? = null
    ) {
        scope.launch { processAnswer(callId, epoch, signalId, sdp) }
    }

    fun onIce(
        callId: String,
        candidate: String,
        sdpMid: String?,
        sdpMLineIndex: Int?,
        epoch: Long? = null,
        signalId: String? = null,
        clientTs: Long? = null
    ) {
        scope.launch {
            // Candidates for another call, or ones the guard rejects for their epoch or signal id,
            // are dropped.
            if (_state.value.call?.id != callId || !signalGuard.acceptIce(epoch, signalId)) return@launch
            Log.d(TAG, "remoteIce callId=$callId epoch=$epoch")
            // A missing m-line index defaults to 0.
            val ice = IceCandidate(sdpMid, sdpMLineIndex ?: 0, candidate)
            val current = peer
            // Candidates can only be added after the remote description is set; earlier ones wait
            // in pendingIce and are added by drainIce.
            if (current?.remoteDescription != null) {
                // 丢弃与当前 epoch 不符的候选。
                if (epoch == null || epoch == signalGuard.epoch) current.addIceCandidate(ice)
            } else {
                pendingIce.add(ice, epoch)
            }
        }
    }

    /**
     * Builds the peer if needed, creates and applies an offer, sends it and arms the signaling
     * timeout; with restart it starts a new epoch and asks for ICE restart.
     */
    private suspend fun beginOffer(call: Call, restart: Boolean = false) {
        // Skipped if an offer is already being made or the call changed while this one was
        // waiting.
        if (offerInProgress || _state.value.call?.id != call.id) return
        offerInProgress = true
        // A new epoch makes candidates and answers from the previous negotiation stale, so queued
        // candidates are dropped.
        if (restart) { signalGuard.beginRestart(); pendingIce.clear() }
        try {
            preparePeer(call)
            val current = peer ?: throw IOException("通话尚未就绪")
            val description = createOffer(current, call.type == "VIDEO", restart)
            setLocalDescription(description)
            send(mediaSignal("offer", call.id, description.description))
            armSignalingTimeout(call.id)
        } catch (error: CancellationException) {
            // Cancellation, for example from clearMedia cancelling recovery, is passed on instead
            // of being treated as an offer failure that would end the call.
            throw error
        } catch (error: Exception) {
            Log.e(TAG, "offer failed callId=${call.id} restart=$restart", error)
            _state.value = _state.value.copy(error = error.userMessage())
            // A failed ICE restart keeps the session and waits for media again.
            if (restart && canRecover(call.id)) armMediaTimeout(call.id)
            else endLocally("OFFER_FAILED", signal = true)
        } finally {
            // Reset even after failure, or the caller could never send another offer for this
            // call.
            offerInProgress = false
        }
    }

    fun onError(message: String) {
        Log.e(TAG, "signalError $message")
        // The raw message is mapped to a user-facing text, with a generic signaling error as the
        // fallback.
        val error = message.userErrorMessage("通话信令失败")
        scope.launch { _state.value = _state.value.copy(error = error) }
    }
    // endregion

    internal suspend fun applyOffer(callId: String, offer: PendingOffer) {
        val current = peer ?: return
        runCatching {
            setRemoteDescription(current, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))
            // Queued candidates can be added only now that a remote description exists.
            drainIce(current)
            val answer = createAnswer(current)
            setLocalDescription(answer)
            send(mediaSignal("answer", callId, answer.description))
            armSignalingTimeout(callId)
        }.onFailure {
            Log.e(TAG, "applyOffer failed callId=$callId epoch=${offer.epoch}", it)
            _state.value = _state.value.copy(error = "无法处理通话邀请")
            // Once connected, a failed renegotiation waits for media to return; before that, the
            // call ends and a hangup is sent.
            if (hasConnected) armMediaTimeout(callId) else endLocally("ANSWER_FAILED", signal = true)
        }
    }

    /**
     * Builds a media signal tagged with the current negotiation epoch; for example epoch 3 adds
     * epoch 3, a random signal id and the current time, while epoch 0 leaves all three null.
     */
    internal fun mediaSignal(
        action: String,
        callId: String,
        sdp: String? = null,
        candidate: String? = null,
        sdpMid: String? = null,
        sdpMLineIndex: Int? = null
    ) = CallSignal(
        action = action,
        callId = callId,
        sdp = sdp,
        candidate = candidate,
        sdpMid = sdpMid,
        sdpMLineIndex = sdpMLineIndex,
        epoch = signalGuard.epoch.takeIf { it > 0 },
        signalId = UUID.randomUUID().toString().takeIf { signalGuard.epoch > 0 },
        clientTs = System.currentTimeMillis().takeIf { signalGuard.epoch > 0 }
    )

    /**
     * Re-arming cancels the previous timer, so only the latest negotiation step counts; after 10 s
     * the call is recovered if it is still live.
     */
    internal fun armSignalingTimeout(callId: String) {
        signalingTimeoutJob?.cancel()
        signalingTimeoutJob = scope.launch {
            delay(SIGNALING_TIMEOUT_MS)
            if (canRecover(callId)) recoverConnection(callId, "SIGNALING_TIMEOUT")
        }
    }

    /**
     * Each disconnect or loss of received data restarts the 15 s timer; a CONNECTED state cancels
     * it.
     */
    internal fun armMediaTimeout(callId: String) {
        mediaTimeoutJob?.cancel()
        mediaTimeoutJob = scope.launch {
            delay(MEDIA_TIMEOUT_MS)
            // recoverConnection checks itself whether the call is still live; for a callee,
            // recovery arms this timer again, so it retries every 15 s until the call connects or
            // ends.
            recoverConnection(callId, "MEDIA_TIMEOUT")
        }
    }

    /**
     * At most one recovery runs at a time, and only for the active call in CONNECTING or
     * CONNECTED.
     */
    internal fun recoverConnection(callId: String, reason: String) {
        if (!canRecover(callId) || recoveryJob?.isActive == true) return
        Log.i(TAG, "recover callId=$callId reason=$reason epoch=${signalGuard.epoch}")
        ReliabilityDiagnostics.record("call_recovery", signalGuard.epoch)
        recoveryJob = scope.launch {
            _state.value = _state.value.copy(error = "连接中断，正在恢复通话…")
            val latest = runCatching { api.call(callId) }
                .onFailure { Log.w(TAG, "recovery resync failed callId=$callId", it) }
                .getOrNull()
            // Checked again after the suspending fetch, since the call may have ended or changed
            // meanwhile.
            if (!canRecover(callId)) return@launch
            // If the resync fails, fall back to the locally known call: the caller restarts ICE
            // and the callee waits for media again.
            if (latest?.status == "ENDED") {
                // A call the server already ended is handled as a normal ENDED event, which ends
                // it locally without a signal.
                handleCall(latest)
                return@launch
            }
            val currentCall = latest ?: _state.value.call ?: return@launch
            // With an existing peer the caller restarts ICE; if the peer is gone, a full new offer
            // rebuilds it.
            if (isCaller) beginOffer(currentCall, restart = peer != null)
            else armMediaTimeout(callId)
        }
    }

    /**
     * True only for the current call while connecting or connected; for example an ENDED call or
     * another call id returns false.
     */
    internal fun canRecover(callId: String): Boolean {
        val current = _state.value
        return current.call?.id == callId &&
            (current.phase == CallPhase.CONNECTING || current.phase == CallPhase.CONNECTED)
    }

    /**
     * No-op when a peer exists, so beginOffer and accept can both call it safely in either order.
     */
    private suspend fun preparePeer(call: Call) {
        if (peer != null) return
        // Audio mode and focus change before the network fetch; if a later step throws, clearMedia
        // puts the previous mode back.
        requestAudioFocus(video = call.type == "VIDEO")
        val configuration = PeerConnection.RTCConfiguration(ArrayList())
        // 每次创建连接都重新获取 ICE 配置。
        val ice = api.iceConfig()
        configuration.iceServers.addAll(ice.iceServers.map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                server.username?.let(::setUsername)
                server.credential?.let(::setPassword)
            }.createIceServer()
        })
        // Any case of "relay" forces relay-only candidates; any other value, including an empty
        // one, allows all candidate types.
        configuration.iceTransportsType = if (
            ice.iceTransportPolicy.equals("relay", ignoreCase = true)
        ) {
            PeerConnection.IceTransportsType.RELAY
        } else {
            PeerConnection.IceTransportsType.ALL
        }
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        configuration.continualGatheringPolicy =
            PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        Log.i(
            TAG,
            "preparePeer callId=${call.id} type=${call.type} icePolicy=${configuration.iceTransportsType}"
        )
        val observer = CallPeerObserver(call.id, this)
        val created = factory.createPeerConnection(configuration, observer)
            ?: throw IOException("无法创建通话连接")
        // Stored before tracks are added, so later steps and checks such as the stats loop see
        // this peer.
        peer = created
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("audio0", audioSource)
            .also { it.setEnabled(!_state.value.muted); created.addTrack(it, listOf("ysm")) }
        if (call.type == "VIDEO") startVideo(created)
        startNetworkMonitor()
        // Stats polling is tied to this specific peer instance and call id and stops by itself
        // when either changes.
        startStats(call.id, created)
    }

    private fun startVideo(currentPeer: PeerConnection) {
        val enumerator = Camera2Enumerator(context)
        // Prefers a front-facing camera and falls back to the first device; with no devices at all
        // the call fails with an error.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: throw IOException("没有可用摄像头")
        val source = enumerator.createCapturer(deviceName, null)
            ?: throw IOException("无法打开摄像头")
        capturer = source
        val cameraHelper = SurfaceTextureHelper.create("YSMCamera", eglBase.eglBaseContext)
        surfaceTextureHelper = cameraHelper
        videoSource = factory.createVideoSource(source.isScreencast)
        source.initialize(cameraHelper, context, videoSource!!.getCapturerObserver())
        // Capture starts at 1280x720, 30 fps; applyVideoQuality then scales the output down to the
        // current level's size and frame rate.
        source.startCapture(1280, 720, 30)
        videoTrack = factory.createVideoTrack("video0", videoSource).also {
            videoSender = currentPeer.addTrack(it, listOf("ysm"))
            localRenderer?.let { renderer -> it.addSink(renderer) }
        }
        applyVideoQuality(currentVideoQuality)
    }

    /**
     * Applies a quality level in three ways: output size and frame rate, enabling the track, and a
     * bitrate cap on every encoding; failures are only logged.
     */
    private fun applyVideoQuality(quality: VideoQuality) {
        runCatching {
            videoSource?.adaptOutputFormat(quality.width, quality.height, quality.fps)
            videoTrack?.setEnabled(quality.videoEnabled)
            videoSender?.let { sender ->
                val parameters = sender.parameters
                // With no encodings there is nothing to cap, so the bitrate part is skipped.
                if (parameters.encodings.isNotEmpty()) {
                    parameters.encodings.forEach { it.maxBitrateBps = quality.maxBitrateBps }
                    if (!sender.setParameters(parameters)) {
                        Log.w(
                            TAG,
                            "video bitrate update rejected level=${quality.level} " +
                                "maxBitrate=${quality.maxBitrateBps}"
                        )
                    }
                }
            }
        }.onFailure { Log.w(TAG, "video quality update failed level=${quality.level}", it) }
    }

    internal fun startStats(callId: String, statsPeer: PeerConnection) {
        // Only one polling loop runs at a time; clearMedia cancels it and clears the field before
        // the next call.
        if (statsJob?.isActive == true) return
        statsJob = scope.launch {
            while (isActive && peer === statsPeer && _state.value.call?.id == callId) {
                // The report arrives in a WebRTC callback; launching on the scope processes it on
                // the main dispatcher with the rest of the state.
                statsPeer.getStats { report -> scope.launch(block = StatsReportTask(this@CallManager, statsPeer, callId, report)) }
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    /**
     * Turns a raw WebRTC report into totals for the tracker, logs them with candidate details and,
     * for video calls, lets the quality policy choose a new level.
     */
    internal fun processStats(callId: String, report: RTCStatsReport) {
        val stats = report.statsMap.values
        val inbound = stats.filter { it.type == "inbound-rtp" }
        val outbound = stats.filter { it.type == "outbound-rtp" }
        val remoteInbound = stats.filter { it.type == "remote-inbound-rtp" }
        // Totals are summed over all audio and video streams; a missing or non-numeric field
        // counts as 0.
        val received = inbound.sumOf { (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L }
        val sent = outbound.sumOf { (it.members["bytesSent"] as? Number)?.toLong() ?: 0L }
        val packetsReceived =
            inbound.sumOf { (it.members["packetsReceived"] as? Number)?.toLong() ?: 0L }
        val packetsSent =
            outbound.sumOf { (it.members["packetsSent"] as? Number)?.toLong() ?: 0L }
        // The selected candidate pair is named by transport entries; pairs that are nominated and
        // succeeded are also used when no transport names one.
        val selectedPairIds = stats
            .filter { it.type == "transport" }
            .mapNotNull { it.members["selectedCandidatePairId"] as? String }
            .toSet()
        val selectedPairs = stats.filter { sample ->
            sample.type == "candidate-pair" && (
                sample.id in selectedPairIds ||
                    (sample.members["nominated"] == true && sample.members["state"] == "succeeded")
                )
        }
        // 优先使用选中候选对的 RTT，否则回退到 remote-inbound 的 RTT。
        val rtt = selectedPairs
            .mapNotNull { (it.members["currentRoundTripTime"] as? Number)?.toDouble() }
            .firstOrNull()
            ?: remoteInbound.mapNotNull { (it.members["roundTripTime"] as? Number)?.toDouble() }.maxOrNull()
        val jitter = (inbound + remoteInbound)
            .mapNotNull { (it.members["jitter"] as? Number)?.toDouble() }.maxOrNull()
        // Older reports use mediaType instead of kind, so either field marks a video stream.
        val inboundVideo = inbound
            .filter { (it.members["kind"] ?: it.members["mediaType"]) == "video" }
        val outboundVideo = outbound
            .filter { (it.members["kind"] ?: it.members["mediaType"]) == "video" }
        val fps = (inboundVideo + outboundVideo)
            .mapNotNull { (it.members["framesPerSecond"] as? Number)?.toDouble() }.maxOrNull()
        val sampleTime = System.currentTimeMillis()
        val inboundLost = inbound.sumOf { (it.members["packetsLost"] as? Number)?.toLong() ?: 0L }
        val remoteLost = remoteInbound.sumOf { (it.members["packetsLost"] as? Number)?.toLong() ?: 0L }
        // The tracker keeps the previous sample, so bitrates and loss come from the difference
        // between consecutive snapshots taken 5 s apart.
        val metrics = statsTracker.sample(CallStatsSnapshot(
            sampleTime,
            received,
            sent,
            packetsReceived,
            packetsSent,
            inboundLost,
            remoteLost,
            rtt,
            jitter,
            fps
        ))
        // Groups candidates by their type for the log line only.
        val localTypes = LocalCandidateTypeGrouping(stats.filter { it.type == "local-candidate" }).eachCount()
        val remoteTypes = RemoteCandidateTypeGrouping(stats.filter { it.type == "remote-candidate" }).eachCount()
        Log.i(
            TAG,
            "mediaStats callId=$callId rttMs=${metrics.rttMs?.toInt()} " +
                "jitterMs=${metrics.jitterMs?.toInt()} loss=${metrics.packetLoss} " +
                "inboundBitrate=${metrics.inboundBitrateBps} " +
                "outboundBitrate=${metrics.outboundBitrateBps} fps=${metrics.fps} " +
                "inboundPackets=$packetsReceived outboundPackets=$packetsSent " +
                "localCandidates=$localTypes remoteCandidates=$remoteTypes"
        )
        selectedPairs.forEach { pair ->
            val local = pair.members["localCandidateId"] as? String
            val remote = pair.members["remoteCandidateId"] as? String
            // Candidate ids are looked up in the same report to find each side's type; a pair is
            // logged as relay only when both sides are relay.
            val localType = local?.let { report.statsMap[it]?.members?.get("candidateType") }
            val remoteType = remote?.let { report.statsMap[it]?.members?.get("candidateType") }
            Log.i(
                TAG,
                "mediaPair callId=$callId pair=${pair.id} selected=${pair.id in selectedPairIds} " +
                    "state=${pair.members["state"]} localType=$localType remoteType=$remoteType " +
                    "relay=${localType == "relay" && remoteType == "relay"} " +
                    "pairBytes=${pair.members["bytesSent"]}/${pair.members["bytesReceived"]} " +
                    "consent=${pair.members["consentRequestsSent"]}/${pair.members["consentResponsesReceived"]} " +
                    "requests=${pair.members["requestsSent"]}/${pair.members["requestsReceived"]} " +
                    "responses=${pair.members["responsesSent"]}/${pair.members["responsesReceived"]}"
            )
        }
        // Quality adaptation runs only for video calls, and applyVideoQuality is called only when
        // the chosen level changes.
        if (_state.value.call?.type == "VIDEO") {
            val next = qualityPolicy.evaluate(metrics)
            if (next != currentVideoQuality) {
                currentVideoQuality = next
                applyVideoQuality(next)
                Log.i(
                    TAG,
                    "videoQuality callId=$callId level=${next.level} width=${next.width} " +
                        "height=${next.height} fps=${next.fps} maxBitrate=${next.maxBitrateBps} " +
                        "enabled=${next.videoEnabled}"
                )
            }
        }
    }

    private fun peerObserver(callId: String) = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            Log.d(TAG, "localIce callId=$callId epoch=${signalGuard.epoch}")
            send(mediaSignal("ice", callId, candidate = candidate.sdp, sdpMid = candidate.sdpMid, sdpMLineIndex = candidate.sdpMLineIndex))
        }
        override fun onTrack(transceiver: RtpTransceiver?) {
            (transceiver?.receiver?.track() as? VideoTrack)?.let(::receiveRemoteVideo)
        }
        override fun onAddStream(stream: MediaStream) {
            stream.videoTracks.firstOrNull()?.let(::receiveRemoteVideo)
        }
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            Log.i(TAG, "connection callId=$callId state=$state")
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    mediaTimeoutJob?.cancel()
                    hasConnected = true
                    val call = _state.value.call; if (call?.id == callId) _state.value = _state.value.copy(phase = CallPhase.CONNECTED, error = null)
                }
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED -> armMediaTimeout(callId)
                PeerConnection.PeerConnectionState.CLOSED -> endLocally("MEDIA_CLOSED", signal = false)
                else -> Unit
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) { if (!receiving) armMediaTimeout(callId) }
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * The same track may be delivered more than once; the identity check makes repeats no-ops and
     * moves the renderer from an old track to the new one.
     */
    internal fun receiveRemoteVideo(track: VideoTrack) {
        scope.launch {
            if (remoteTrack === track) return@launch
            remoteTrack?.let { old -> remoteRenderer?.let(old::removeSink) }
            remoteTrack = track
            remoteRenderer?.let(track::addSink)
        }
    }

    /**
     * Suspends until the offer observer resumes; audio is always requested, video only for video
     * calls, and IceRestart is added only on restart.
     */
    private suspend fun createOffer(
        peer: PeerConnection,
        video: Boolean,
        iceRestart: Boolean = false
    ): SessionDescription = suspendCancellableCoroutine { continuation ->
        peer.createOffer(OfferSdpObserver(continuation), MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
            if (iceRestart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        })
    }

    private suspend fun createAnswer(peer: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { continuation ->
            peer.createAnswer(AnswerSdpObserver(continuation), MediaConstraints())
        }

    private suspend fun setLocalDescription(description: SessionDescription) {
        // Without a peer, for example after clearMedia, this returns without applying anything.
        val current = peer ?: return
        setDescription(description) { current.setLocalDescription(it, description) }
    }

    internal suspend fun setRemoteDescription(peer: PeerConnection, description: SessionDescription) =
        setDescription(description) { peer.setRemoteDescription(it, description) }

    /**
     * Wraps the callback-based set call so the caller suspends until SetDescriptionObserver
     * resumes the continuation.
     */
    private suspend fun setDescription(description: SessionDescription, operation: (SdpObserver) -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation ->
            operation(SetDescriptionObserver(continuation))
        }
    }

    internal fun drainIce(peer: PeerConnection) {
        // Only candidates for the current epoch are handed back by the queue and added.
        pendingIce.drain(signalGuard.epoch).forEach(peer::addIceCandidate)
    }

    internal fun send(signal: CallSignal) {
        // A false result from the realtime client becomes an IOException; callers that wrap it in
        // runCatching treat the signal as best-effort.
        if (!realtime.send(signal)) throw IOException("实时连接不可用，请稍后重试")
    }

    /**
     * Without an active call this does nothing; otherwise the signal itself tells the other side,
     * so endLocally does not send a hangup too.
     */
    private fun finishWithSignal(action: String, reason: String) {
        val callId = _state.value.call?.id ?: return
        Log.i(TAG, "userSignal callId=$callId action=$action")
        runCatching { send(CallSignal(action, callId)) }
        endLocally(reason, signal = false)
    }

    internal fun endLocally(reason: String, signal: Boolean) {
        Log.i(TAG, "endLocally callId=${_state.value.call?.id} reason=$reason signal=$signal phase=${_state.value.phase}")
        // With signal set, a best-effort hangup goes out before the state changes and resources
        // are released.
        if (signal) _state.value.call?.id?.let { runCatching { send(CallSignal("hangup", it)) } }
        _state.value = CallStateMachine.locallyEnded(_state.value, reason)
            .copy(call = _state.value.call?.copy(status = "ENDED", endReason = reason))
        clearMedia()
    }

    private fun requestAudioFocus(video: Boolean) {
        previousAudioMode = audioManager.mode
        previousSpeaker = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Transient focus with voice-communication attributes lets other audio duck or pause for
        // the call and resume afterwards.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener {}
            .build().also {
                focusRequest = it
                audioManager.requestAudioFocus(it)
            }
        // Video calls default to the speaker, audio calls to the earpiece.
        audioManager.isSpeakerphoneOn = video
        _state.value = _state.value.copy(speakerOn = video)
    }

    /**
     * Cancels every job, stops monitoring and the call service, resets negotiation and quality
     * state, then releases media and the peer and restores the audio settings.
     */
    private fun clearMedia() {
        statsJob?.cancel(); statsJob = null
        signalingTimeoutJob?.cancel(); signalingTimeoutJob = null
        mediaTimeoutJob?.cancel(); mediaTimeoutJob = null
        recoveryJob?.cancel(); recoveryJob = null
        resyncJob?.cancel(); resyncJob = null
        networkJob?.cancel(); networkJob = null
        if (networkStarted) runCatching { networkMonitor.stop() }
        networkStarted = false
        CallService.stop(context)
        pendingOffer = null; pendingIce.clear(); signalGuard.reset()
        hasConnected = false; offerInProgress = false
        statsTracker.reset(); qualityPolicy.reset()
        currentVideoQuality = VideoQuality.HIGH
        // Sinks are removed before the tracks are disposed, so renderers never hold disposed
        // tracks.
        videoTrack?.let { track -> localRenderer?.let(track::removeSink) }
        remoteTrack?.let { track -> remoteRenderer?.let(track::removeSink) }
        // Capture is stopped before the capturer is disposed; each release step is wrapped so one
        // failure does not stop the rest.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }; capturer = null
        runCatching { videoTrack?.dispose() }; videoTrack = null
        videoSender = null
        runCatching { videoSource?.dispose() }; videoSource = null
        runCatching { surfaceTextureHelper?.dispose() }; surfaceTextureHelper = null
        runCatching { audioTrack?.dispose() }; audioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
        // The peer is closed before it is disposed, and disposal comes after the tracks and
        // sources.
        runCatching { peer?.close() }
        runCatching { peer?.dispose() }; peer = null
        remoteTrack = null
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        // Audio mode and speaker are restored to what requestAudioFocus saved.
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeaker
    }

    /**
     * Offer fields kept until accept; the epoch is logged if applying it fails.
     */
    internal data class PendingOffer(
        val sdp: String,
        val epoch: Long?,
        val signalId: String?,
        val clientTs: Long?
    )

    /**
     * Default no-op callbacks let an observer override only the ones it needs.
     */
    interface EmptySdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onCreateFailure(message: String) = Unit
        override fun onSetSuccess() = Unit
        override fun onSetFailure(message: String) = Unit
    }

    companion object {
        private const val TAG = "YSMCall"
        /**
         * Time allowed for a negotiation step before recovery starts.
         */
        private const val SIGNALING_TIMEOUT_MS = 10_000L
        /**
         * Time the media path may stay down before recovery starts.
         */
        private const val MEDIA_TIMEOUT_MS = 15_000L
        /**
         * Interval between stats polls, which is also the window over which rates are computed.
         */
        private const val STATS_INTERVAL_MS = 5_000L
        internal const val NETWORK_DEBOUNCE_MS = 400L
        /**
         * Process-wide so PeerConnectionFactory.initialize runs only once, whatever instance
         * builds the factory.
         */
        private val webrtcInitialized = AtomicBoolean(false)
    }
}
