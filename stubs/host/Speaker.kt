// Stand-in of the device's audio decoder and output behind MediaPlayer. Robolectric's shadow plays a
// data source on the device's clock (prepare, position, completion) only once it is told how long
// the source lasts. This shadow of MediaPlayer tells it for a file, as a decoder finds it: the
// file's length read as a stream at the voice recorder's bit rate (40 kbit/s, 5,000 bytes a
// second). Tests register it with @Config(shadows = [Speaker::class]).
package com.telvania.chat.stub.host

import android.media.MediaPlayer
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        if (file.isFile) addMediaInfo(DataSource.toDataSource(path), MediaInfo((file.length() * 8_000 / BIT_RATE).toInt(), 0))
        super.setDataSource(path)
    }

    companion object {
        const val BIT_RATE = 40_000L
    }
}
