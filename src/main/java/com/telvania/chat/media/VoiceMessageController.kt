/*
 * Records one voice clip from the microphone into the cache folder, lets the user listen to it,
 * and publishes each step through one state flow. start moves from idle to recording and runs a
 * timer job that publishes elapsed time. finish, which either the user or the recorder's
 * one-minute limit triggers, stops the recorder and produces either a reviewable draft or an
 * error. togglePreview plays the draft, and cancel or clearDraft delete files and reset the state.
 * All methods share the recorder, file, timer and player fields, so they expect calls from the
 * main thread.
 */
package com.telvania.chat.media

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class VoiceMessageController @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Main.immediate runs the timer loop and the launched finish on the main thread, alongside the
     * UI calls that change the same fields.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(VoiceRecordingState())
    val state: StateFlow<VoiceRecordingState> = _state.asStateFlow()

    private var recorder: MediaRecorder? = null
    /**
     * Still points at the draft after finish, so cancel during review also deletes the draft file.
     */
    private var output: File? = null
    private var startedAt = 0L
    private var timer: Job? = null
    private var preview: MediaPlayer? = null

    fun start() {
        if (_state.value.phase != VoiceRecordingPhase.IDLE) return
        stopPreview()
        val directory = File(context.cacheDir, "voice-recordings").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.m4a")
        try {
            recorder = MediaRecorder().apply {
                // Assigned before prepare so that if prepare or start throws, the catch block's
                // recorderRelease can still free this recorder.
                recorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(24_000)
                setAudioEncodingBitRate(40_000)
                setAudioChannels(1)
                setMaxDuration(60_000)
                setOutputFile(file.absolutePath)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // The info listener can fire while the user is also finishing, and
                        // finish's phase guard turns the second call into a no-op.
                        scope.launch { finish() }
                    }
                }
                prepare()
                start()
            }
            output = file
            startedAt = SystemClock.elapsedRealtime()
            _state.value = VoiceRecordingState(phase = VoiceRecordingPhase.RECORDING)
            // Publishes the elapsed time every 100 ms while recording, up to one minute
            timer = scope.launch {
                // The loop ends when finish, cancel or an error moves the phase away from
                // RECORDING, or when the job is cancelled.
                while (isActive && _state.value.phase == VoiceRecordingPhase.RECORDING) {
                    val elapsed = RecordingRules.visibleElapsed(SystemClock.elapsedRealtime() - startedAt)
                    _state.value = _state.value.copy(elapsedMs = elapsed)
                    if (elapsed >= RecordingRules.MAX_DURATION_MS) break
                    delay(100)
                }
            }
        } catch (_: Exception) {
            recorderRelease(stop = false)
            file.delete()
            _state.value = VoiceRecordingState(error = "无法开始录音，请检查麦克风权限")
        }
    }

    fun finish() {
        if (_state.value.phase != VoiceRecordingPhase.RECORDING) return
        // Measured before the recorder is stopped, so the time spent stopping is not counted.
        val elapsed = RecordingRules.visibleElapsed(SystemClock.elapsedRealtime() - startedAt)
        val file = output
        recorderRelease(stop = true)
        // An empty file can remain when stop fails, so the size check keeps that file from
        // becoming a draft.
        if (file != null && RecordingRules.canSend(elapsed) && file.length() > 0L) {
            _state.value = VoiceRecordingState(
                phase = VoiceRecordingPhase.REVIEW,
                elapsedMs = elapsed,
                draft = VoiceDraft(file, elapsed)
            )
        } else {
            file?.delete()
            _state.value = VoiceRecordingState(error = "录音至少持续 1 秒")
        }
    }

    /**
     * Works in any phase, so it can end a recording, discard a draft or clear an error.
     */
    fun cancel() {
        timer?.cancel()
        recorderRelease(stop = false)
        stopPreview()
        output?.delete()
        output = null
        _state.value = VoiceRecordingState()
    }

    fun clearDraft() {
        // During recording the draft is unset, and the recording file is still owned by the
        // recorder.
        if (_state.value.phase == VoiceRecordingPhase.RECORDING) return
        stopPreview()
        _state.value.draft?.file?.delete()
        _state.value = VoiceRecordingState()
    }

    fun togglePreview() {
        val draft = _state.value.draft ?: return
        // A player that already exists is paused or resumed rather than recreated, so the position
        // survives toggling.
        preview?.let { player ->
            if (player.isPlaying) player.pause() else player.start()
            _state.value = _state.value.copy(previewPlaying = player.isPlaying)
            return
        }
        try {
            preview = MediaPlayer().apply {
                preview = this
                setDataSource(draft.file.absolutePath)
                setOnCompletionListener {
                    _state.value = _state.value.copy(previewPlaying = false)
                    // Rewinds so that the next toggle replays the draft from the start.
                    seekTo(0)
                }
                prepare()
                start()
            }
            _state.value = _state.value.copy(previewPlaying = true)
        } catch (_: Exception) {
            stopPreview()
            _state.value = _state.value.copy(error = "无法试听该录音")
        }
    }

    fun stopAll() = cancel()
    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * The field is cleared first so repeat calls do nothing, and each step is wrapped on its own
     * so that one failing step does not skip the release.
     */
    private fun recorderRelease(stop: Boolean) {
        timer?.cancel()
        timer = null
        recorder?.let { mediaRecorder ->
            recorder = null
            if (stop) runCatching { mediaRecorder.stop() }
            runCatching { mediaRecorder.reset() }
            runCatching { mediaRecorder.release() }
        }
    }

    private fun stopPreview() {
        runCatching { preview?.stop() }
        preview?.release()
        preview = null
        // Resets the flag even when no player existed.
        _state.value = _state.value.copy(previewPlaying = false)
    }
}
