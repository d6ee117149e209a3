package com.telvania.chat.ui.chat

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.work.impl.WorkManagerImpl
import com.telvania.chat.MainActivity
import com.telvania.chat.signIn
import com.telvania.chat.stub.host.Microphone
import com.telvania.chat.stub.host.Speaker
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.ui.moments.PickedDocuments
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The media tests' program: alice chats with bob, the system's document picker hands back what a
 * test picks, and the device's microphone, speaker and connection are the host's (stubs/host).
 */
@Config(shadows = [Microphone::class, Speaker::class])
abstract class MediaProgramTest : ChatProgramTest() {
    protected val documents = Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
    protected lateinit var activity: MainActivity

    /**
     * WorkManager keeps the first app that used it in this JVM: this test's app gets its own, as a
     * process of its own does (before it creates it).
     */
    @Before
    fun freshWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    protected fun open(title: String) {
        program.launch().onActivity { activity = it }
        compose.signIn("alice", "alice-password-1")
        openFromList(title)
    }

    /** Answers the picker that the composer's [action] starts with [name], as the system's documents hand it back. */
    protected fun pick(action: String, name: String, bytes: ByteArray) {
        composerAction(action)
        compose.waitForIdle()
        val uri = Uri.parse("content://${PickedDocuments.AUTHORITY}/$name")
        documents.sizes[uri] = bytes.size.toLong()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    protected fun stored(id: String?) = synchronized(backend) { backend.attachments.records.getValue(id!!).bytes }

    protected fun upload(name: String, file: String, mime: String, bytes: ByteArray, durationMs: Long? = null) =
        synchronized(backend) { backend.attachments.add(id(name), null, file, mime, bytes) }.copy(durationMs = durationMs)

    protected fun clock(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    protected fun hasIcon(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /**
     * The device's connection as the system reports it to the app: gone, or back and validated. It
     * goes with the stand-in, which stops listening while it is gone.
     */
    protected fun connection(up: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (up) {
            StubServer.restart()
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .forEach { shadowOf(capabilities).addCapability(it) }
        } else {
            StubServer.stop()
        }
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { if (up) it.onCapabilitiesChanged(network, capabilities) else it.onLost(network) }
    }

}
