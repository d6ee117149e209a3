/*
 * Runs a single screen recording into an app-private MP4 and publishes its progress as one
 * StateFlow. requestStart checks LocalRecordingRules, moves to STARTING and starts
 * ScreenRecordingService with the grant in the Intent extras. startCapture is accepted only while
 * STARTING; it builds the MediaRecorder, projection and virtual display, then polls disk space.
 * Stop requests, a system stop, the space check and service teardown all end in finishCapture. It
 * releases every handle inside resources.release and returns the state to IDLE.
 */
package com.telvania.chat.meeting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.telvania.chat.util.userMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
class LocalRecordingController @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * the state changes from the projection callback and the monitor on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(LocalRecordingState())
    val state: StateFlow<LocalRecordingState> = _state.asStateFlow()
    private val resources = MediaReleaseGuard()

    private var recorder: MediaRecorder? = null
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var callbackThread: HandlerThread? = null
    private var monitorJob: Job? = null
    private var output: File? = null
    /**
     * Set for the length of finishCapture, so that a second caller returns at once instead of
     * releasing the handles twice.
     */
    private var stopping = false

    fun requestStart(resultCode: Int, resultData: Intent?) {
        val error = LocalRecordingRules.startError(
            resultCode, resultData != null, _state.value.phase, context.filesDir.usableSpace
        )
        // A rejected start keeps the current phase and only sets the error.
        if (error != null) { _state.value = _state.value.copy(error = error); return }
        resources.acquire()
        stopping = false
        _state.value = LocalRecordingState(
            phase = LocalRecordingPhase.STARTING, remainingBytes = context.filesDir.usableSpace,
            notice = "仅本次授权有效；受保护画面由系统隐藏，内部音频不会被采集"
        )
        val intent = Intent(context, ScreenRecordingService::class.java)
            .setAction("com.telvania.chat.recording.START")
            .putExtra("resultCode", resultCode)
            .putExtra("resultData", resultData)
        // If the service cannot start, the guard acquired above is released and the phase returns
        // to IDLE, because startCapture would otherwise never leave STARTING.
        runCatching { context.startForegroundService(intent) }.onFailure {
            resources.release {}
            _state.value = _state.value.copy(
                phase = LocalRecordingPhase.IDLE,
                error = "无法启动屏幕录制前台服务：${it.userMessage()}"
            )
        }
    }

    fun startCapture(resultCode: Int, resultData: Intent?) {
        // Rejects a second use of the grant or a call that was not preceded by requestStart, since
        // only requestStart sets STARTING.
        if (_state.value.phase != LocalRecordingPhase.STARTING || resultData == null || resultCode != Activity.RESULT_OK) {
            abortStart("屏幕录制授权无效或已被使用"); return
        }
        try {
            val dir = File(context.filesDir, "recordings").apply { mkdirs() }
            // Locale.US keeps the timestamp digits ASCII. The eight UUID characters keep two
            // starts in the same second from sharing a file.
            val name = "meeting-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}-${UUID.randomUUID().toString().take(8)}.mp4"
            output = File(dir, name)
            val metrics = context.resources.displayMetrics
            val portrait = metrics.widthPixels < metrics.heightPixels
            // Scale down to at most 1280x720 in the current orientation
            val maxWidth = if (portrait) 720 else 1280
            val maxHeight = if (portrait) 1280 else 720
            val scale = minOf(
                1.0,
                minOf(maxWidth.toDouble() / metrics.widthPixels, maxHeight.toDouble() / metrics.heightPixels)
            )
            // The encoder needs even dimensions
            val width = (metrics.widthPixels * scale).toInt().coerceAtLeast(2) and 1.inv()
            val height = (metrics.heightPixels * scale).toInt().coerceAtLeast(2) and 1.inv()
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            recorder = mediaRecorder
            // MediaRecorder needs this order: source, then format, then encoder settings, then
            // prepare().
            mediaRecorder.apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(output!!.absolutePath)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                // Four bits per pixel, clamped to 1–6 Mbps. 720x1280 gives 3,686,400. 400x600
                // would give 960,000, which is raised to 1,000,000.
                setVideoEncodingBitRate((width * height * 4).coerceIn(1_000_000, 6_000_000))
                setVideoFrameRate(30)
                setVideoSize(width, height)
                prepare()
            }
            // A null projection throws through error() and reaches the catch block below as a
            // startup failure.
            projection = context.getSystemService(MediaProjectionManager::class.java)!!
                .getMediaProjection(resultCode, resultData) ?: error("系统未授予屏幕捕获会话")
            callbackThread = HandlerThread("YSMProjectionCallback").apply { start() }
            projection!!.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    // The callback runs on the handler thread, so the stop is moved onto the
                    // main-thread scope. It is skipped when finishCapture is already running or
                    // the state is not active.
                    scope.launch {
                        if (!stopping && _state.value.active) finishCapture("系统已停止屏幕录制", failure = false)
                    }
                }
            }, Handler(callbackThread!!.looper))
            // The recorder's input surface is only valid after prepare(), which is why the display
            // is created after the recorder is configured.
            virtualDisplay = projection!!.createVirtualDisplay(
                "YSMLocalRecording", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder!!.surface, null, null
            )
            recorder!!.start()
            _state.value = _state.value.copy(
                phase = LocalRecordingPhase.RECORDING, fileName = output!!.name, startedAt = System.currentTimeMillis(),
                sizeBytes = 0, remainingBytes = dir.usableSpace, error = null
            )
            startMonitor()
        } catch (e: Exception) {
            // Whatever handles were assigned before the exception are released by finishCapture.
            // Those still null are skipped.
            finishCapture("本地录制启动失败：${e.userMessage()}", failure = true)
        }
    }

    private fun startMonitor() {
        monitorJob?.cancel()
        monitorJob = scope.launch {
            // Polls every two seconds while the phase stays RECORDING. Any transition away from
            // that phase ends the loop.
            while (isActive && _state.value.phase == LocalRecordingPhase.RECORDING) {
                delay(2_000)
                val size = output?.takeIf { it.isFile }?.length() ?: 0L
                val free = context.filesDir.usableSpace
                _state.value = _state.value.copy(sizeBytes = size, remainingBytes = free)
                if (LocalRecordingRules.mustStopForSpace(free)) {
                    finishCapture("剩余空间不足 16 MiB，本地录制已停止并保存", failure = false); return@launch
                }
            }
        }
    }

    fun requestStop() {
        if (!_state.value.active) return
        // Stopping goes through the service's STOP action rather than calling finishCapture
        // directly.
        context.startService(Intent(context, ScreenRecordingService::class.java).setAction("com.telvania.chat.recording.STOP"))
    }

    fun stopFromService() { finishCapture("本地录制已保存到应用私有目录", failure = false) }

    fun onServiceDestroyed() { if (_state.value.active) finishCapture("录制服务已停止，已保留可用文件", failure = true) }

    /**
     * Used before any recorder exists, so only the guard and the service need undoing.
     */
    private fun abortStart(message: String) {
        resources.release {}
        _state.value = _state.value.copy(phase = LocalRecordingPhase.IDLE, error = message)
        runCatching { context.stopService(Intent(context, ScreenRecordingService::class.java)) }
    }

    private fun finishCapture(message: String, failure: Boolean) {
        if (stopping) return
        stopping = true
        // Each release step below is wrapped in runCatching separately, so one throwing call does
        // not skip the rest.
        _state.value = _state.value.copy(phase = LocalRecordingPhase.STOPPING)
        monitorJob?.cancel(); monitorJob = null
        val file = output
        resources.release {
            // stop() throws when no data was written. On a normal stop the empty file is then
            // removed.
            runCatching { recorder?.stop() }.onFailure { if (!failure && file != null && file.length() == 0L) file.delete() }
            runCatching { virtualDisplay?.release() }
            runCatching { projection?.stop() }
            runCatching { recorder?.reset() }
            runCatching { recorder?.release() }
            runCatching { callbackThread?.quitSafely() }
            recorder = null; virtualDisplay = null; projection = null; callbackThread = null
        }
        // Any zero-length file is deleted whether or not the stop failed. Only a non-empty file is
        // reported as saved.
        if (file != null && file.exists() && file.length() == 0L) file.delete()
        val saved = file?.takeIf { it.isFile && it.length() > 0 }
        _state.value = LocalRecordingState(
            phase = LocalRecordingPhase.IDLE, fileName = saved?.name, sizeBytes = saved?.length() ?: 0,
            remainingBytes = context.filesDir.usableSpace, error = if (failure) message else null,
            notice = if (failure) null else message + (saved?.let { "：${it.name}" } ?: "")
        )
        // stopping is cleared only after the state is already IDLE, so a projection callback that
        // arrives later finds the recording inactive.
        output = null; stopping = false
        runCatching { context.stopService(Intent(context, ScreenRecordingService::class.java)) }
    }

    /**
     * Clears only the messages and leaves phase and file details untouched.
     */
    fun clearMessages() { _state.value = _state.value.copy(error = null, notice = null) }
}
