// The host's part of the start command: Robolectric stands in for the device. It starts the
// stand-in backend on 127.0.0.1 and registers the keystore stand-in, creates YsmApplication and
// then the manifest's launcher activity, lets the program run for a while, and saves what it shows
// to target/screen.png.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.telvania.chat.stub.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import com.telvania.chat.stub.server.StubServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            println("Stand-in backend at ${StubServer.start()}")
            AndroidKeyStoreStandIn.install()
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(Intent.ACTION_MAIN)
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The program runs on the main looper; the network answers on other threads meanwhile.
        repeat(50) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        val screen = File("target/screen.png").absoluteFile
        screen.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $screen")
    }
}
