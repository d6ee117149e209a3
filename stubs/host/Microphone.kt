// Stand-in of the device's microphone and audio encoder behind MediaRecorder, which Robolectric's
// shadow only walks through its states, writing nothing. This shadow of MediaRecorder keeps the
// time that recording ran (on the device's clock, which a test moves on) and, when it stops, writes
// the stream that the encoder gives at its configured bit rate to the output file: silence, as no
// sound reaches it here. Tests register it with @Config(shadows = [Microphone::class]).
package com.telvania.chat.stub.host

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        outputPath?.let { File(it).writeBytes(ByteArray((elapsedMs * audioEncodingBitRate / 8_000).toInt())) }
    }
}
