// Stand-in for LiveKit's LocalParticipant (io.livekit.android.room.participant): enabling the
// microphone or camera publishes a track (or unmutes it), disabling mutes the microphone and
// unpublishes the camera; each change goes out as a room event. Tracks need the runtime permission.
package io.livekit.android.room.participant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

class LocalParticipant internal constructor(
    private val room: Room,
    private val context: Context,
) : Participant(null, null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.CAMERA, enabled)

    fun createAudioTrack(name: String = ""): LocalAudioTrack {
        requirePermission(
            Manifest.permission.RECORD_AUDIO,
            "Record audio permissions are required to create an audio track.",
        )
        return LocalAudioTrack(name)
    }

    fun createVideoTrack(name: String = ""): LocalVideoTrack {
        requirePermission(
            Manifest.permission.CAMERA,
            "Camera permissions are required to create a camera video track.",
        )
        return LocalVideoTrack(name)
    }

    internal fun unpublishAll() {
        publications.values.forEach { it.track?.dispose() }
        publications.clear()
    }

    private fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = publications[source]
        when {
            enabled && publication != null -> if (publication.muted) {
                publication.muted = false
                room.emit(RoomEvent.TrackUnmuted(room, publication))
            }
            enabled -> {
                val track = if (source == Track.Source.CAMERA) {
                    // startCapture does nothing in this stub, so no camera frames are ever
                    // produced.
                    createVideoTrack("camera").also { it.startCapture() }
                } else {
                    createAudioTrack("microphone")
                }
                TrackPublication(track).also {
                    publications[source] = it
                    room.emit(RoomEvent.TrackPublished(room, it))
                }
            }
            publication == null -> Unit
            source == Track.Source.MICROPHONE -> if (!publication.muted) {
                publication.muted = true
                room.emit(RoomEvent.TrackMuted(room, publication))
            }
            else -> {
                publications.remove(source)
                publication.track?.dispose()
                room.emit(RoomEvent.TrackUnpublished(room, publication))
            }
        }
        // Always true here, even when nothing changed; LiveKit returns whether the change
        // succeeded.
        return true
    }

    private fun requirePermission(permission: String, message: String) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException(message)
        }
    }
}
