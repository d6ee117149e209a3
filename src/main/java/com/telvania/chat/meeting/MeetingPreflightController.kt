/*
 * Runs a pre-meeting device check: it finds usable cameras and microphones, tracks microphone and
 * camera permission state, and opens a short-lived LiveKit room that holds local audio and video
 * tracks for preview. All results go into one StateFlow that the UI observes. startPreview clears
 * any earlier preview and refreshes device and permission state, then builds the tracks and starts
 * a PCM level meter on a coroutine. stopPreview undoes all of it and is also run for backgrounding
 * and when startup fails. attachRenderer only shows video once a preview has created a video
 * track.
 */
package com.telvania.chat.meeting

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.telvania.chat.util.userMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class MeetingPreflightController @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Main.immediate keeps state writes on the main thread, and SupervisorJob stops one failed
     * preview or meter coroutine from cancelling the scope for later previews.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(MeetingPreflightState())
    val state: StateFlow<MeetingPreflightState> = _state.asStateFlow()
    private val resources = MediaReleaseGuard()
    /**
     * Permissions passed to notePermissionRequest are added here and never removed, so a repeated
     * request adds nothing new.
     */
    private val requested = mutableSetOf<String>()

    /**
     * These handles exist only between a successful startPreview and the next stopPreview, which
     * sets them all back to null.
     */
    private var room: Room? = null
    private var audioTrack: LocalAudioTrack? = null
    private var videoTrack: LocalVideoTrack? = null
    private var recorder: AudioRecord? = null
    private var meterJob: Job? = null
    private var renderer: TextureViewRenderer? = null

    /**
     * If one camera's characteristics cannot be read, that camera is dropped; if the whole query
     * fails, the list is empty. Microphone names with duplicate text are merged, so two identical
     * headsets count once. The error field is replaced every time: it holds a message when there
     * is no camera and is null otherwise.
     */
    fun inspectDevices() {
        val cameras = runCatching {
            val manager = context.getSystemService(CameraManager::class.java)!!
            manager.cameraIdList.filter {
                runCatching {
                    manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) != null
                }.getOrDefault(false)
            }
        }.getOrDefault(emptyList())
        val microphones = runCatching {
            val audioManager = context.getSystemService(AudioManager::class.java)!!
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .filter { it.type in MICROPHONE_TYPES }
                .map { device -> device.productName?.toString().orEmpty().ifBlank { "麦克风 ${device.id}" } }
                .distinct()
        }.getOrDefault(emptyList())
        val current = _state.value
        _state.value = current.copy(
            microphone = permissionState(Manifest.permission.RECORD_AUDIO, current.microphone),
            camera = permissionState(Manifest.permission.CAMERA, current.camera),
            cameraIds = cameras,
            microphoneNames = microphones,
            error = if (cameras.isEmpty()) "未检测到可用摄像头，可继续使用纯音频会议" else null,
        )
    }

    /**
     * Call this before launching the system request so that onPermissionResult passes true for the
     * "was requested" argument to MeetingPermissionRules.
     */
    fun notePermissionRequest(permissions: Collection<String>) {
        requested += permissions
    }

    fun onPermissionResult(
        activity: Activity,
        permissions: Array<String>,
        result: Map<String, Boolean>,
    ) {
        // A permission counts as granted if the result map says so or if a live check confirms it.
        // Permissions other than RECORD_AUDIO and CAMERA are evaluated but never stored.
        permissions.forEach { permission ->
            val granted = result[permission] == true || ContextCompat.checkSelfPermission(
                context,
                permission,
            ) == PackageManager.PERMISSION_GRANTED
            val state = MeetingPermissionRules.fromResult(
                granted,
                permission in requested,
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission,
                ),
            )
            when (permission) {
                Manifest.permission.RECORD_AUDIO ->
                    _state.value = _state.value.copy(microphone = state)
                Manifest.permission.CAMERA ->
                    _state.value = _state.value.copy(camera = state)
            }
        }
        // Device lists and permission states are refreshed again after the new states are written.
        inspectDevices()
    }

    private fun permissionState(
        permission: String,
        previous: DevicePermissionState,
    ): DevicePermissionState = MeetingPermissionRules.fromInspection(
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED,
        previous,
    )

    /**
     * The checks read the state after inspectDevices has run. The coroutine reuses that same
     * snapshot, so the camera permission and camera list are the ones from before the launch.
     */
    fun startPreview(enableCamera: Boolean) {
        stopPreview()
        inspectDevices()
        val current = _state.value
        if (!current.microphone.granted) {
            _state.value = current.copy(error = "麦克风权限未授予，无法检测或加入会议")
            return
        }
        if (current.microphoneNames.isEmpty()) {
            _state.value = current.copy(error = "未检测到可用麦克风输入设备")
            return
        }
        _state.value = current.copy(busy = true, error = null)
        scope.launch {
            try {
                resources.acquire()
                val nextRoom = LiveKit.create(context)
                room = nextRoom
                audioTrack = nextRoom.localParticipant.createAudioTrack("preflight-microphone")
                if (enableCamera && current.camera.granted && current.cameraIds.isNotEmpty()) {
                    videoTrack = nextRoom.localParticipant.createVideoTrack("preflight-camera")
                        .also { it.startCapture() }
                }
                // If camera use was asked for but no video track was made, the preview still
                // becomes active, with a camera message set in error.
                startAudioMeter()
                _state.value = _state.value.copy(
                    busy = false,
                    previewActive = true,
                    previewVideoTrack = videoTrack,
                    error = if (enableCamera && videoTrack == null) {
                        "相机不可用，已仅检测麦克风"
                    } else {
                        null
                    },
                )
            } catch (exception: Exception) {
                // Tears down whatever was created before the failure, such as a room that exists
                // without a meter, before the error is reported.
                stopPreview()
                _state.value = _state.value.copy(
                    busy = false,
                    error = "设备检测失败：${exception.userMessage()}",
                )
            }
        }
    }

    /**
     * Throws through check when the device reports no valid buffer size or the recorder fails to
     * initialize; startPreview's catch handles that. The buffer is at least SAMPLE_RATE bytes,
     * which is 8000 16-bit samples, or half a second.
     */
    private fun startAudioMeter() {
        val source = MediaRecorder.AudioSource.MIC
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val channels = AudioFormat.CHANNEL_IN_MONO
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, channels, encoding)
        check(minimum > 0) { "系统不支持麦克风 PCM 检测" }
        val audioRecord = AudioRecord(source, SAMPLE_RATE, channels, encoding, minimum.coerceAtLeast(SAMPLE_RATE))
        check(audioRecord.state == AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            "无法初始化麦克风"
        }
        recorder = audioRecord
        audioRecord.startRecording()
        meterJob = scope.launch {
            withContext(Dispatchers.IO) {
                val buffer = ShortArray(320)
                // Each read takes up to 320 samples, which is 20 ms at 16 kHz. The loop ends when
                // the job is cancelled or when stopPreview clears or replaces recorder.
                while (isActive && recorder === audioRecord) {
                    val count = audioRecord.read(buffer, 0, buffer.size)
                    if (count > 0) {
                        // RMS of the normalized samples, amplified and clamped to 0..1.
                        val rms = sqrt(buffer.take(count).sumOf { sample ->
                            val value = sample / Short.MAX_VALUE.toDouble()
                            value * value
                        } / count)
                        // Example: if every sample is 4096, the normalized value is about 0.125,
                        // the RMS is 0.125 and the level is 0.5. If every sample is 8192 or more,
                        // the level clamps to 1.0.
                        val level = (rms * 4.0).toFloat().coerceIn(0f, 1f)
                        launch(Dispatchers.Main) {
                            _state.value = _state.value.copy(audioLevel = level)
                        }
                    }
                }
            }
        }
    }

    /**
     * If no video track exists yet, the renderer is still stored and initialized for the room, but
     * no track is added to it here.
     */
    fun attachRenderer(renderer: TextureViewRenderer) {
        detachRenderer()
        this.renderer = renderer
        room?.initVideoRenderer(renderer)
        videoTrack?.addRenderer(renderer)
    }

    fun detachRenderer() {
        renderer?.let { current ->
            runCatching { videoTrack?.removeRenderer(current) }
        }
        renderer = null
    }

    /**
     * The teardown block is handed to resources.release, and the handles are then set to null
     * again after it. Each release step is wrapped on its own so that one failure does not skip
     * the rest.
     */
    fun stopPreview() {
        detachRenderer()
        meterJob?.cancel()
        meterJob = null
        resources.release {
            runCatching { recorder?.stop() }
            runCatching { recorder?.release() }
            recorder = null
            runCatching { videoTrack?.stopCapture() }
            runCatching { videoTrack?.dispose() }
            videoTrack = null
            runCatching { audioTrack?.dispose() }
            audioTrack = null
            runCatching { room?.release() }
            room = null
        }
        recorder = null
        videoTrack = null
        audioTrack = null
        room = null
        _state.value = _state.value.copy(
            previewActive = false,
            busy = false,
            audioLevel = 0f,
            previewVideoTrack = null,
        )
    }

    /**
     * Backgrounding releases the microphone, camera and room exactly as an explicit stop does.
     */
    fun onBackground() = stopPreview()

    companion object {
        private const val SAMPLE_RATE = 16_000
        // Only these input device types are counted as microphones; other input types are left out
        // of microphoneNames.
        private val MICROPHONE_TYPES = setOf(
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
        )
    }
}
