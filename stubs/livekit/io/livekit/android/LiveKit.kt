// Stand-in for LiveKit's entry point (io.livekit.android): creates the stand-in Room.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
