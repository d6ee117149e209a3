// Stand-in for LiveKit's AudioSwitchHandler (io.livekit.android.audio): offers the speakerphone and
// the earpiece, and routes call audio to the one selected.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler internal constructor(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Speakerphone(), AudioDevice.Earpiece())

    fun selectDevice(audioDevice: AudioDevice?) {
        audioManager.isSpeakerphoneOn = audioDevice is AudioDevice.Speakerphone
    }
}
