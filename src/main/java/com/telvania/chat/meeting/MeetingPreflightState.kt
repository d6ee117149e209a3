/*
 * Immutable snapshot of the pre-join device check. It holds microphone and camera permission
 * state, the available devices, the live audio level, an optional camera preview track, and busy
 * and error status.
 */
package com.telvania.chat.meeting

import io.livekit.android.room.track.LocalVideoTrack

data class MeetingPreflightState(
    val microphone: DevicePermissionState = DevicePermissionState(),
    val camera: DevicePermissionState = DevicePermissionState(),
    val cameraIds: List<String> = emptyList(),
    val microphoneNames: List<String> = emptyList(),
    val audioLevel: Float = 0f,
    val previewActive: Boolean = false,
    val previewVideoTrack: LocalVideoTrack? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
