// Stand-in for the device's screen capture (android.media.projection), which Robolectric doesn't
// give: the system service behind MediaProjectionManager. The consent is the test's, handed in as
// the result of the capture intent; with RESULT_OK, getMediaProjection returns a projection whose
// session is this stand-in's. The session takes the projection's callbacks, lets the display
// manager create the virtual display into the recorder's surface, and on stop tells the callbacks,
// as the system does. Tests that record register it with @Config(shadows = [...]).
package com.telvania.chat.stub.host

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode == Activity.RESULT_OK) MediaProjection(RuntimeEnvironment.getApplication(), session()) else null

    /** One capture session: valid until stopped; a stop reaches every callback once. */
    private fun session(): IMediaProjection {
        val callbacks = mutableListOf<IMediaProjectionCallback>()
        var valid = true
        val binder = Binder()
        return Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java),
        ) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "start", "registerCallback" -> callbacks.add(args!![0] as IMediaProjectionCallback)
                "unregisterCallback" -> callbacks.remove(args!![0] as IMediaProjectionCallback)
                "stop" -> {
                    if (valid) callbacks.toList().forEach { it.onStop() }
                    valid = false
                }
                "isValid", "canProjectVideo" -> valid
                "canProjectAudio", "canProjectSecureVideo" -> false
                "applyVirtualDisplayFlags" -> args!![0]
                "getTaskId" -> -1
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args!![0]
                "toString" -> "MediaProjection session"
                else -> null
            }.takeUnless { method.returnType == Void.TYPE }
        } as IMediaProjection
    }
}
