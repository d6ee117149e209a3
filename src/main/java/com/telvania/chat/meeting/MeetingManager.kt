/*
 * Runs one meeting session on the device. It joins through the meeting API, connects a LiveKit
 * room with the exchanged token, keeps that room alive with token refreshes and disconnect
 * recovery, and publishes everything as one ActiveMeetingState flow. The server's join status
 * sends the session into a waiting room, a recording consent step or the media connection.
 * Realtime events update the meeting, occurrence, participant and recording data in place. A
 * generation counter, bumped by beginSession, leave and dismissEnded, lets each suspended step
 * drop its result once its session is gone, and host and recording actions go through runAction,
 * which is skipped while busy is set.
 */
package com.telvania.chat.meeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.twilio.audioswitch.AudioDevice
import com.telvania.chat.data.api.InviteMeetingParticipantsRequest
import com.telvania.chat.data.api.Meeting
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.api.MeetingJoinRequest
import com.telvania.chat.data.api.MeetingOccurrence
import com.telvania.chat.data.api.MeetingParticipant
import com.telvania.chat.data.api.MeetingRecording
import com.telvania.chat.data.api.MeetingTokenRequest
import com.telvania.chat.data.api.MeetingTokenResponse
import com.telvania.chat.data.api.RealtimeClient
import com.telvania.chat.data.api.UpdateMeetingOccurrenceRequest
import com.telvania.chat.data.api.UpdateMeetingParticipantRequest
import com.telvania.chat.data.api.UpdateRecordingConsentRequest
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.util.userMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.RTCStatsReport

/**
 * As a singleton, one room and one set of jobs are shared by every screen, so a new join first
 * tears down whatever session came before.
 */
@Singleton
class MeetingManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val api: MeetingApiService,
    internal val realtime: RealtimeClient,
    private val store: TokenStore,
    internal val gson: Gson,
    private val localRecording: LocalRecordingController
) {
    /**
     * SupervisorJob keeps one failing child, such as a join or an action, from cancelling the
     * realtime collector started in init. Main.immediate starts work on the main thread without
     * redispatching when the caller is already there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Every update is a copy of the current value, so each writer keeps the fields it does not
     * touch.
     */
    internal val _state = MutableStateFlow(ActiveMeetingState())
    val state: StateFlow<ActiveMeetingState> = _state.asStateFlow()

    /**
     * Created lazily in connect, reused by refreshAndReconnect, and released and nulled only by
     * releaseRoom.
     */
    internal var room: Room? = null
    /**
     * Observes the room created in connect, bound to the generation that was current when the room
     * was created.
     */
    private var roomEvents: Job? = null
    /**
     * Polls the join status while in the waiting room; replaced by each startWaitingPoll call and
     * cancelled once the join moves on.
     */
    private var waitingJob: Job? = null
    /**
     * Holds either the timer started by startTokenRefresh or the recovery started by
     * recoverDisconnected; starting either one cancels the other.
     */
    private var refreshJob: Job? = null
    // The refreshJob that recovers a dropped connection, while it runs.
    private var recoveryJob: Job? = null
    /**
     * join, retryJoin and a granted consent store their join coroutine here; join and retryJoin
     * return early while it is active.
     */
    private var joinJob: Job? = null
    /**
     * Collects connection stats for the current room; restarted after every connect or reconnect.
     */
    private var statsJob: Job? = null
    // Bumped for every session change so that stale coroutines can tell they are outdated.
    internal var generation = 0L
    /**
     * Blank input is stored as null in beginSession. The value is sent with join, token exchange
     * and token refresh, and cleared by leave and dismissEnded.
     */
    private var password: String? = null
    /**
     * Set true only around the deliberate disconnect and reconnect in refreshAndReconnect, and
     * reset in its finally block even when the reconnect throws.
     */
    internal var intentionalDisconnect = false
    /**
     * Set to the requested camera state by beginSession and to the live camera state by
     * onBackground; onForeground reads it.
     */
    internal var cameraBeforeBackground = false
    /**
     * Set by releaseRoom and leave, and cleared only by beginSession; recovery and token refresh
     * stop once it is true.
     */
    internal var closing = false

    init {
        scope.launch {
            // Collected for the manager's whole lifetime. Unknown types and payloads that fail to
            // decode are skipped.
            realtime.events.collect(MeetingManagerEnvelopeCollector(scope, this@MeetingManager))
        }
    }

    /**
     * A second call while a join is running is ignored. Any error from the join steps ends the
     * session through fail, which does nothing if the generation has moved on.
     */
    fun join(meeting: Meeting, occurrence: MeetingOccurrence, meetingPassword: String?, enableCamera: Boolean) {
        if (joinJob?.isActive == true) return
        val current = beginSession(meeting, occurrence, meetingPassword, enableCamera)
        joinJob = scope.launch {
            try {
                joinOnce(current)
            } catch (error: Exception) {
                fail(current, error)
            }
        }
    }

    /**
     * Only a session paused in the waiting room or at the consent step, with both a meeting and an
     * occurrence, can be retried. The stored error is cleared.
     */
    fun retryJoin() {
        val current = _state.value
        val meeting = current.meeting ?: return
        val occurrence = current.occurrence ?: return
        if (joinJob?.isActive == true) return
        if (current.phase !in retryable) return
        joinJob = scope.launch { joinOnceOrFail() }
        _state.value = current.copy(meeting = meeting, occurrence = occurrence, error = null)
    }

    /**
     * releaseRoom must run first, because it sets closing to true and would undo the reset below.
     * The state is replaced as a whole, so participants, recordings and messages from an earlier
     * session are dropped. It returns the new generation, which every later step of this join
     * compares against.
     */
    private fun beginSession(
        meeting: Meeting,
        occurrence: MeetingOccurrence,
        meetingPassword: String?,
        enableCamera: Boolean
    ): Long {
        releaseRoom()
        generation += 1
        closing = false
        intentionalDisconnect = false
        password = meetingPassword?.ifBlank { null }
        cameraBeforeBackground = enableCamera
        _state.value = ActiveMeetingState(
            meeting = meeting,
            occurrence = occurrence,
            phase = MeetingPhase.CONNECTING,
            cameraEnabled = enableCamera
        )
        return generation
    }

    /**
     * The generation is checked after each network call. If the user leaves while api.join is
     * suspended, leave raises generation from 3 to 4, so current 3 no longer matches and the
     * response is ignored.
     */
    internal suspend fun joinOnce(current: Long) {
        val meeting = _state.value.meeting ?: return
        val occurrence = _state.value.occurrence ?: return
        val response = api.join(
            meeting.id,
            occurrence.id,
            MeetingJoinRequest(password)
        )
        if (current != generation) return
        // The waiting poll runs this too; it must not cancel itself in the middle of the join.
        val waitingPoll = waitingJob?.takeIf { it !== currentCoroutineContext()[Job] }
        when (response.status) {
            "READY" -> {
                // A READY answer can come from the waiting poll itself, so only a different poll
                // job is cancelled here.
                waitingPoll?.cancel()
                val grant = response.grantToken
                // A failed require throws IllegalArgumentException, which the caller's catch turns
                // into an ended session with this message.
                require(response.liveKitAvailable && !grant.isNullOrBlank()) { "服务端尚未配置 LiveKit，暂时无法加入媒体房间" }
                // recordingId is cleared because no consent is pending once the server reports
                // READY.
                _state.value = _state.value.copy(
                    phase = MeetingPhase.CONNECTING,
                    recordingId = null,
                    message = null
                )
                val token = api.exchangeToken(
                    meeting.id,
                    occurrence.id,
                    MeetingTokenRequest(grant, password)
                )
                if (current != generation) return
                connect(current, token)
            }
            "WAITING" -> {
                waitingPoll?.cancel()
                // A pending refresh or recovery is stopped, since there is no media connection to
                // keep alive while waiting.
                refreshJob?.cancel()
                _state.value = _state.value.copy(
                    phase = MeetingPhase.WAITING_ROOM,
                    error = null,
                    recordingId = null,
                    message = "已进入等待室，主持人批准后会自动连接"
                )
                // The directory is loaded before polling starts, so the waiting screen shows
                // participants right away.
                refreshDirectory(current)
                startWaitingPoll(current)
            }
            "CONSENT_REQUIRED" -> {
                waitingPoll?.cancel()
                _state.value = _state.value.copy(
                    phase = MeetingPhase.CONSENT_REQUIRED,
                    recordingId = response.recordingId,
                    message = "会议正在录制或申请录制，需要你的明确选择"
                )
                refreshDirectory(current)
                // Consents are only loaded when the server named the recording that needs a
                // decision.
                response.recordingId?.let { refreshConsents(it) }
            }
            else -> error("服务端返回了未知会议加入状态")
        }
    }

    /**
     * Any earlier poll is cancelled first, so at most one poll is tracked at a time.
     */
    private fun startWaitingPoll(current: Long) {
        waitingJob?.cancel()
        waitingJob = scope.launch { pollWhileWaiting(current) }
    }

    private suspend fun connect(current: Long, token: MeetingTokenResponse) {
        require(token.token.isNotBlank() && token.liveKitUrl.startsWith("wss://")) { "LiveKit 媒体凭据无效" }
        val currentRoom = room ?: LiveKit.create(context).also {
            room = it
            roomEvents?.cancel()
            roomEvents = scope.launch { observeRoom(it, current) }
        }
        currentRoom.connect(token.liveKitUrl, token.token, ConnectOptions())
        // If the session changed while connecting, the method stops here and leaves the room to
        // whoever replaced the session.
        if (current != generation) return
        // Tracks are published before the phase becomes CONNECTED, so the UI's first connected
        // state already reflects mute and camera.
        applyLocalTracks()
        _state.value = _state.value.copy(
            phase = MeetingPhase.CONNECTED,
            expiresAt = token.expiresAt,
            error = null,
        )
        refreshMedia()
        refreshDirectory(current)
        // The service is started with the meeting title, or an empty string when there is none.
        MeetingService.start(context, _state.value.meeting?.title.orEmpty(), _state.value.cameraEnabled)
        // The timer and stats both need the live room and expiry, so they start only after the
        // connection succeeded.
        startTokenRefresh(token.expiresAt, current)
        startStats(currentRoom, current)
    }

    /**
     * The microphone follows muted when recording is permitted. The camera is only ever switched
     * on here, never off, and each track is skipped without error when its permission is missing.
     */
    private suspend fun applyLocalTracks() {
        val currentRoom = room ?: return
        val state = _state.value
        val microphoneAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        val cameraAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (microphoneAllowed) currentRoom.localParticipant.setMicrophoneEnabled(!state.muted)
        if (state.cameraEnabled && cameraAllowed) currentRoom.localParticipant.setCameraEnabled(true)
    }

    /**
     * If the recovery fails while the session is still current, the meeting ends with the error
     * and the room is released; a stale recovery fails without side effects.
     */
    internal fun recoverDisconnected(current: Long) {
        // Returns without doing anything while a recovery is already running or the session is
        // closing. A pending token refresh timer is cancelled and replaced by the recovery.
        if (recoveryJob?.isActive == true || closing) return
        refreshJob?.cancel()
        _state.value = _state.value.copy(
            phase = MeetingPhase.RECONNECTING,
            message = "媒体连接中断，正在刷新凭据并恢复"
        )
        refreshJob = scope.launch {
            try {
                refreshAndReconnect(current)
            } catch (error: Exception) {
                if (current == generation) {
                    _state.value = _state.value.copy(
                        phase = MeetingPhase.ENDED,
                        error = "会议连接已中断：${error.userMessage()}"
                    )
                    releaseRoom()
                }
            }
        }
        // recoveryJob keeps pointing at this job after refreshAndReconnect puts a new timer in
        // refreshJob, so the guard above still sees the recovery until it ends or is cancelled.
        recoveryJob = refreshJob
    }

    /**
     * Each call replaces the previous timer, so only the latest expiry is tracked.
     */
    private fun startTokenRefresh(expiresAt: String, current: Long) {
        refreshJob?.cancel()
        refreshJob = scope.launch { scheduleTokenRefresh(expiresAt, current) }
    }

    /**
     * Fetches a new token for the same occurrence, then disconnects and reconnects the existing
     * room and publishes the local tracks again. Nothing happens if the session changed or began
     * closing during the token request, or if no room exists.
     */
    internal suspend fun refreshAndReconnect(current: Long) {
        val meeting = _state.value.meeting ?: return
        val occurrence = _state.value.occurrence ?: return
        val response = api.refreshToken(meeting.id, occurrence.id, MeetingJoinRequest(password))
        if (current != generation || closing) return
        val currentRoom = room ?: return
        intentionalDisconnect = true
        try {
            currentRoom.disconnect()
            currentRoom.connect(response.liveKitUrl, response.token, ConnectOptions())
            applyLocalTracks()
            _state.value = _state.value.copy(
                phase = MeetingPhase.CONNECTED,
                expiresAt = response.expiresAt,
                error = null,
                message = null
            )
            refreshMedia()
            // When this runs inside refreshJob, it cancels the current job and starts a new one
            // for the new expiry. So each refresh replaces the job rather than looping again.
            startTokenRefresh(response.expiresAt, current)
            // The self-cancel above is cooperative, and no suspension point lies between it and
            // this line, so stats still restart before the job ends.
            startStats(currentRoom, current)
        } finally {
            intentionalDisconnect = false
        }
    }

    private fun startStats(currentRoom: Room, current: Long) {
        statsJob?.cancel()
        statsJob = scope.launch { collectStats(current, currentRoom) }
    }

    /**
     * Hands the continuation to the callback object. The caller stays suspended until that object
     * resumes it, and cancelling the caller cancels the wait.
     */
    internal suspend fun publisherStats(currentRoom: Room): RTCStatsReport =
        suspendCancellableCoroutine { continuation ->
            currentRoom.getPublisherRTCStats(MeetingManagerPublisherStatsCallback(continuation))
        }

    internal suspend fun subscriberStats(currentRoom: Room): RTCStatsReport =
        suspendCancellableCoroutine { continuation ->
            currentRoom.getSubscriberRTCStats(SubscriberStatsCallback(continuation))
        }

    // Round trip times in milliseconds of the selected or nominated candidate pairs.
    internal fun roundTripTimes(report: RTCStatsReport): List<Double> {
        // A pair counts when a transport selected it, or when it is nominated and succeeded. For
        // example, a transport that selects CP1 with currentRoundTripTime 0.045 gives 45.0. Pairs
        // without a numeric round trip time are dropped, so the list can be empty.
        val values = report.statsMap.values
        val activePairIds = values
            .filter { it.type == "transport" }
            .mapNotNull { it.members["selectedCandidatePairId"] as? String }
            .toSet()
        val pairs = values.filter {
            it.type == "candidate-pair" && (
                it.id in activePairIds ||
                    it.members["nominated"] == true && it.members["state"] == "succeeded"
                )
        }
        return pairs
            .mapNotNull { (it.members["currentRoundTripTime"] as? Number)?.toDouble()?.times(1000) }
    }

    internal fun refreshMedia() {
        val currentRoom = room ?: return
        // Identities of the current active speakers, used to flag the speaking remote
        // participants.
        val speakers = currentRoom.activeSpeakers.mapNotNull { it.identity?.value }.toSet()
        val remote = currentRoom.remoteParticipants.values.map { participant ->
            val identity = participant.identity?.value.orEmpty()
            // A blank or missing name falls back to the first 12 characters of the identity, which
            // is an empty string when the identity is null.
            MeetingMediaParticipant(
                identity,
                participant.name?.takeIf { it.isNotBlank() } ?: identity.take(12),
                identity in speakers,
                participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            )
        }.sortedWith(MeetingManagerMediaComparator())
        // The local preview comes from the camera publication, so it is null while the camera is
        // off.
        val local = currentRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        _state.value = _state.value.copy(localVideoTrack = local, remoteMedia = remote)
    }

    /**
     * Does nothing when no room exists yet.
     */
    fun initRenderer(renderer: TextureViewRenderer) {
        room?.initVideoRenderer(renderer)
    }

    /**
     * The mute state is read before launching, so the coroutine acts on the value the user saw
     * when tapping.
     */
    fun toggleMicrophone() {
        val currentRoom = room ?: return
        val muted = _state.value.muted
        scope.launch { toggleMicrophone(currentRoom, muted) }
    }

    /**
     * Permission is only checked when switching the camera on; switching it off is always allowed.
     */
    fun toggleCamera() {
        val currentRoom = room ?: return
        val enabled = !_state.value.cameraEnabled
        if (enabled && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            _state.value = _state.value.copy(error = "相机权限已关闭，请在系统设置中允许后重试")
            return
        }
        scope.launch { applyCameraToggle(currentRoom, enabled) }
    }

    /**
     * Switching off prefers the earpiece, else any device that is not the speakerphone. Devices
     * [Speakerphone, BluetoothHeadset] give the headset. The flag changes only after a device was
     * selected.
     */
    fun toggleSpeaker() {
        val currentRoom = room ?: return
        val handler = currentRoom.audioSwitchHandler ?: return
        val enabled = !_state.value.speakerOn
        val devices = handler.availableAudioDevices
        val target = if (enabled) {
            devices.firstOrNull { it is AudioDevice.Speakerphone }
        } else {
            devices.firstOrNull { it is AudioDevice.Earpiece }
                ?: devices.firstOrNull { it !is AudioDevice.Speakerphone }
        }
        if (target == null) {
            _state.value = _state.value.copy(error = "当前没有可切换的音频输出设备")
            return
        }
        handler.selectDevice(target)
        _state.value = _state.value.copy(speakerOn = enabled)
    }

    /**
     * Remembers whether the camera was on and turns it off. Failures from LiveKit are ignored, and
     * the state is marked off either way.
     */
    fun onBackground() {
        val currentRoom = room ?: return
        cameraBeforeBackground = _state.value.cameraEnabled
        if (!cameraBeforeBackground) return
        scope.launch {
            runCatching { currentRoom.localParticipant.setCameraEnabled(false) }
            _state.value = _state.value.copy(cameraEnabled = false)
            refreshMedia()
        }
    }

    /**
     * The camera comes back only in a connected session, and through toggleCamera, so the
     * permission is checked again.
     */
    fun onForeground() {
        if (cameraBeforeBackground && !_state.value.cameraEnabled && _state.value.phase == MeetingPhase.CONNECTED) {
            toggleCamera()
        }
    }

    /**
     * The returned recording is put at the front, replacing any entry with the same id, and
     * becomes the recording that consent is tracked for.
     */
    fun requestCloudRecording() {
        runAction {
            val (meetingId, occurrenceId) = ids()
            val response = api.requestRecording(meetingId, occurrenceId)
            _state.value = _state.value.copy(
                recordings = listOf(response.recording) +
                    _state.value.recordings.filter { it.id != response.recording.id },
                consents = response.consents,
                recordingId = response.recording.id,
                message = "云录制已申请，所有已批准成员明确同意后才能开始"
            )
        }
    }

    fun startCloudRecording(recordingId: String) {
        runAction {
            val (meetingId, occurrenceId) = ids()
            upsertRecording(api.startRecording(meetingId, occurrenceId, recordingId))
            _state.value = _state.value.copy(message = "云录制已开始")
        }
    }

    /**
     * A stopped request that never started comes back as CANCELLED, which gets its own message.
     */
    fun stopCloudRecording(recordingId: String) {
        runAction {
            val (meetingId, occurrenceId) = ids()
            val recording = api.stopRecording(meetingId, occurrenceId, recordingId)
            upsertRecording(recording)
            _state.value = _state.value.copy(
                message = if (recording.status == "CANCELLED") "云录制申请已取消" else "云录制正在完成"
            )
        }
    }

    /**
     * Granting reloads consents, and rejoins if the join was paused at the consent step. Denying
     * leaves the meeting and ends the session with its own message.
     */
    fun setRecordingConsent(recordingId: String, granted: Boolean) {
        runAction {
            val (meetingId, occurrenceId) = ids()
            api.updateRecordingConsent(
                meetingId,
                occurrenceId,
                recordingId,
                UpdateRecordingConsentRequest(if (granted) "GRANTED" else "DENIED")
            )
            if (granted) {
                refreshConsents(recordingId)
                if (_state.value.phase == MeetingPhase.CONSENT_REQUIRED) {
                    joinJob = scope.launch { joinOnceOrFail() }
                }
            } else {
                leave()
                _state.value = _state.value.copy(
                    phase = MeetingPhase.ENDED,
                    message = "你已拒绝云录制并退出本次会议"
                )
            }
        }
    }

    /**
     * The download answer is stored as playback until closePlayback clears it.
     */
    fun openPlayback(recordingId: String) {
        runAction {
            val (meetingId, occurrenceId) = ids()
            _state.value = _state.value.copy(playback = api.recordingDownload(meetingId, occurrenceId, recordingId))
        }
    }

    fun closePlayback() {
        _state.value = _state.value.copy(playback = null)
    }

    /**
     * The occurrence revision is sent with the change, and the server's updated occurrence
     * replaces the stored one. Locking also leaves the meeting on this device.
     */
    fun setLocked(locked: Boolean) {
        runAction {
            val occurrence = _state.value.occurrence ?: return@runAction
            val meetingId = ids().first
            _state.value = _state.value.copy(
                occurrence = api.updateOccurrence(
                    meetingId,
                    occurrence.id,
                    UpdateMeetingOccurrenceRequest(locked = locked, revision = occurrence.revision)
                )
            )
            if (locked) leave()
        }
    }

    /**
     * The action string is passed to the server unchanged, along with the occurrence revision. The
     * directory is reloaded for the current generation.
     */
    fun reviewParticipant(participant: MeetingParticipant, action: String) {
        runAction {
            val occurrence = _state.value.occurrence ?: return@runAction
            val meetingId = ids().first
            api.updateParticipant(
                meetingId,
                occurrence.id,
                participant.id,
                UpdateMeetingParticipantRequest(action, occurrence.revision)
            )
            refreshDirectory(generation)
        }
    }

    /**
     * The role change is sent through the invite endpoint with a single user id.
     */
    fun setParticipantRole(participant: MeetingParticipant, role: String) {
        runAction {
            val (meetingId, occurrenceId) = ids()
            api.inviteParticipants(
                meetingId,
                occurrenceId,
                InviteMeetingParticipantsRequest(listOf(participant.user.id), role)
            )
            refreshDirectory(generation)
        }
    }

    /**
     * An empty list skips the API call but still reloads the directory.
     */
    fun inviteParticipants(userIds: List<String>, role: String = "PARTICIPANT") {
        runAction {
            val (meetingId, occurrenceId) = ids()
            if (userIds.isNotEmpty()) api.inviteParticipants(
                meetingId,
                occurrenceId,
                InviteMeetingParticipantsRequest(userIds, role)
            )
            refreshDirectory(generation)
        }
    }

    /**
     * A call made while busy is set is dropped, not queued. Errors become state.error, and busy is
     * cleared in finally whatever the outcome.
     */
    private fun runAction(block: suspend () -> Unit) {
        if (_state.value.busy) return
        scope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            try {
                block()
            } catch (error: Exception) {
                _state.value = _state.value.copy(error = error.userMessage())
            } finally {
                _state.value = _state.value.copy(busy = false)
            }
        }
    }

    /**
     * Throws IllegalStateException without an active meeting or occurrence; inside runAction this
     * shows up as the action's error message.
     */
    internal fun ids(): Pair<String, String> {
        val meetingId = _state.value.meeting?.id ?: error("没有活动会议")
        val occurrenceId = _state.value.occurrence?.id ?: error("没有会议实例")
        return meetingId to occurrenceId
    }

    /**
     * Consents follow the first recording in a live state, or else the first recording. Given
     * [COMPLETED r1, ACTIVE r2], r2 is chosen.
     */
    internal suspend fun refreshDirectory(current: Long) {
        val meeting = _state.value.meeting ?: return
        val occurrence = _state.value.occurrence ?: return
        val participants = api.participants(meeting.id, occurrence.id).items
        val recordings = api.recordings(meeting.id, occurrence.id).items
        if (current != generation) return
        _state.value = _state.value.copy(participants = participants, recordings = recordings)
        (recordings.firstOrNull {
            it.status in setOf("REQUESTED", "ACTIVE", "COMPLETING")
        } ?: recordings.firstOrNull())?.let { refreshConsents(it.id) }
    }

    /**
     * A failed consent request is ignored. The result is dropped if the occurrence changed while
     * it was loading.
     */
    internal suspend fun refreshConsents(recordingId: String) {
        val (meetingId, occurrenceId) = ids()
        val consents = runCatching { api.recordingConsents(meetingId, occurrenceId, recordingId).items }
            .getOrNull() ?: return
        if (_state.value.occurrence?.id != occurrenceId) return
        _state.value = _state.value.copy(consents = consents)
    }

    /**
     * Puts the recording at the front, replacing any entry with the same id.
     */
    private fun upsertRecording(recording: MeetingRecording) {
        _state.value = _state.value.copy(
            recordings = listOf(recording) + _state.value.recordings.filterNot { it.id == recording.id }
        )
    }

    /**
     * Events for other meetings are ignored, and a cancelled meeting makes this device leave.
     */
    internal fun onMeeting(meeting: Meeting) {
        if (_state.value.meeting?.id != meeting.id) return
        _state.value = _state.value.copy(meeting = meeting)
        if (meeting.cancelledAt != null) leave()
    }

    internal fun onOccurrence(occurrence: MeetingOccurrence) {
        if (_state.value.occurrence?.id != occurrence.id) return
        _state.value = _state.value.copy(occurrence = occurrence)
        // Locking the occurrence, or any status other than SCHEDULED, makes this device leave.
        if (occurrence.locked || occurrence.status != "SCHEDULED") leave()
    }

    /**
     * Only participants already in the list are replaced; unknown ones are not added. The check
     * for the current user runs in a coroutine because it reads the token store.
     */
    internal fun onParticipant(participant: MeetingParticipant) {
        if (_state.value.occurrence?.id != participant.occurrenceId) return
        _state.value = _state.value.copy(participants = _state.value.participants.map {
            if (it.id == participant.id) participant else it
        })
        scope.launch {
            val currentUserId = store.currentUser()?.id ?: return@launch
            if (participant.user.id != currentUserId) return@launch
            if (participant.status in setOf("REJECTED", "REMOVED")) {
                leave()
                _state.value = _state.value.copy(
                    phase = MeetingPhase.ENDED,
                    message = "主持人已结束你的参会权限"
                )
            } else if (participant.status == "APPROVED" && _state.value.phase == MeetingPhase.WAITING_ROOM) {
                // retryJoin acts here because the phase is WAITING_ROOM, one of the retryable
                // phases.
                retryJoin()
            }
        }
    }

    /**
     * The recording is upserted right away, and its consents are reloaded in the background.
     */
    internal fun onRecording(recording: MeetingRecording) {
        if (_state.value.occurrence?.id != recording.occurrenceId) return
        upsertRecording(recording)
        scope.launch { refreshConsents(recording.id) }
    }

    /**
     * A failure from a stale generation is ignored, so it cannot end a newer session.
     */
    internal fun fail(current: Long, error: Exception) {
        if (current != generation) return
        _state.value = _state.value.copy(
            phase = MeetingPhase.ENDED,
            error = error.userMessage(),
        )
        releaseRoom()
    }

    /**
     * Raising the generation makes every in-flight step drop its result. Meeting, participants and
     * messages stay in the state so an ended screen can still show them until dismissEnded.
     */
    fun leave() {
        generation += 1
        closing = true
        joinJob?.cancel()
        joinJob = null
        releaseRoom()
        password = null
        _state.value = _state.value.copy(
            phase = MeetingPhase.ENDED,
            localVideoTrack = null,
            expiresAt = null,
            busy = false,
            remoteMedia = emptyList()
        )
    }

    /**
     * A running local recording is asked to stop before the session is left.
     */
    fun reset() {
        if (localRecording.state.value.active) localRecording.requestStop()
        leave()
    }

    /**
     * Only an ended session can be dismissed; the state goes back to an empty ActiveMeetingState.
     */
    fun dismissEnded() {
        if (_state.value.phase != MeetingPhase.ENDED) return
        generation += 1
        releaseRoom()
        password = null
        _state.value = ActiveMeetingState()
    }

    fun clearMessages() {
        _state.value = _state.value.copy(error = null, message = null)
    }

    /**
     * Cancels the waiting, refresh, stats and room-observer jobs but not joinJob, which leave
     * cancels itself. Errors from releasing the room are ignored.
     */
    private fun releaseRoom() {
        closing = true
        waitingJob?.cancel()
        waitingJob = null
        refreshJob?.cancel()
        refreshJob = null
        statsJob?.cancel()
        statsJob = null
        roomEvents?.cancel()
        roomEvents = null
        runCatching { room?.release() }
        room = null
        MeetingService.stop(context)
        _state.value = _state.value.copy(
            localVideoTrack = null,
            remoteMedia = emptyList(),
        )
    }

    /**
     * Phases from which retryJoin may start another join.
     */
    private companion object {
        val retryable = setOf(MeetingPhase.WAITING_ROOM, MeetingPhase.CONSENT_REQUIRED)
    }
}
