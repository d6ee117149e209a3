package com.telvania.chat.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.telvania.chat.MainActivity
import com.telvania.chat.ProgramRule
import com.telvania.chat.programComposeRule
import com.telvania.chat.stub.server.StubServer
import com.telvania.chat.ui.profile.ProfileViewModel
import com.telvania.chat.waitFor
import com.telvania.chat.waitForText
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The app checks for updates against the stand-in over TLS, as UpdateEndpoint requires. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppUpdateFlowTest {
    /**
     * Order 0 makes the compose rule the outer rule, so it is set up before ProgramRule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val compose = programComposeRule()

    @get:Rule(order = 1)
    val program = ProgramRule(tls = true)

    private val apk = "APK bytes of the next release".toByteArray()
    /**
     * A getter, so each use reads the backend's current update store rather than a copy taken when
     * the test was built.
     */
    private val updates get() = StubServer.backend.updates

    /** Offers [apk] as the release after the app's version; the download then serves [served]. */
    private fun offer(forced: Boolean, served: ByteArray = apk) = synchronized(StubServer.backend) {
        // The announced release is described by apk, so served can differ from it and make the
        // download's check fail.
        updates.offer("1.1", 29086272, apk, forced)
        updates.apk = served
    }

    /**
     * Takes the same lock as offer() to swap only the bytes served, which the next retry then
     * downloads.
     */
    private fun serve(bytes: ByteArray) = synchronized(StubServer.backend) { updates.apk = bytes }

    /** The next activity that the program asked the system to start, past the launches of MainActivity. */
    private fun started(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .first { it.component?.className != MainActivity::class.java.name }

    @Test
    fun anOptionalReleaseIsDownloadedCheckedAndHandedToTheSystemInstaller() {
        // The release is offered before launch because the program checks for updates when it
        // starts.
        offer(forced = false)
        program.launch().onActivity { activity ->
            // The check at start finds the release and downloads it; the card offers the install.
            compose.waitForText("更新已就绪")
            compose.onNodeWithText("安装").performClick()
            // Installs from unknown sources are not allowed yet, so their settings screen opens first.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
            compose.waitForText("需要安装权限")
            // Granting the permission through the shadow stands in for the user enabling it on the
            // settings screen.
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("重新检测").performClick()

            // The settings intent was already taken above, so this call returns the intent that
            // follows it, the installer's.
            val install = started()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals(APK_MIME_TYPE, install.type)
            assertEquals("${activity.packageName}.fileprovider", install.data?.authority)
            // The installer gets read access to the content URI only through this flag.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val ready = activity.appUpdateManager.state.value as AppUpdateState.ReadyToInstall
            // The URI names the same file whose bytes are checked below.
            assertEquals(ready.apk.name, install.data?.lastPathSegment)
            assertArrayEquals(apk, ready.apk.readBytes())

            compose.onNodeWithText("稍后").performClick()
            // Choosing later clears the card, which the test waits for rather than expecting it at
            // once.
            compose.waitFor { compose.onAllNodesWithText("更新已就绪").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aForcedReleaseWhoseDownloadDiffersInSha256OrSizeEndsInAnErrorUntilARetryGetsTheRightBytes() {
        // Nothing is offered before launch, so the first check finds no release.
        program.launch().onActivity { activity ->
            val manager = activity.appUpdateManager
            val profile = ViewModelProvider(activity)[ProfileViewModel::class.java]
            // The profile's check is the manager's own: with nothing offered it reports the app up to date.
            profile.checkForUpdates()
            compose.waitFor { manager.state.value == AppUpdateState.UpToDate }

            // The reversed 29 bytes keep the announced size but not the announced SHA-256, so only
            // the hash check fails.
            offer(forced = true, served = apk.reversedArray())
            profile.checkForUpdates()
            compose.waitForText("更新包 SHA-256 校验失败")
            // A forced release can't be put off, and a refused download leaves no file.
            assertTrue(compose.onAllNodesWithText("稍后").fetchSemanticsNodes().isEmpty())
            // list() gives null when the directory does not exist, and orEmpty treats that as
            // empty.
            assertEquals(emptyList<String>(), updateDownloadDirectory(activity).list().orEmpty().toList())

            // 28 bytes against the announced 29, so the download fails on size.
            serve(apk.copyOf(apk.size - 1))
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("更新包大小与清单不一致")

            // The right bytes again, so the next retry passes both checks.
            serve(apk)
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("安装包已通过安全校验，请立即安装更新。")
            assertArrayEquals(apk, (manager.state.value as AppUpdateState.ReadyToInstall).apk.readBytes())
        }
    }

    private val artifactPath = "/api/v1/updates/artifacts/r2/ysm-chat.apk"

    /**
     * The defaults describe apk correctly, so each call below differs from a valid manifest in one
     * field only.
     */
    private fun manifest(size: String = apk.size.toString(), sha256: String = sha256(apk), downloadUrl: String = artifactPath) =
        """{"release":{"id":"r2","version":"1.1","versionCode":29086272,"artifactName":"ysm-chat.apk",""" +
            """"size":"$size","sha256":"$sha256"},"downloadUrl":"$downloadUrl","channel":"STABLE"}"""

    @Test
    fun aManifestTheDownloaderCouldNotCheckIsRefused() {
        val base = "https://localhost"
        // A NONE channel with no release means there is no update, and the parser returns null
        // rather than throwing.
        assertNull(UpdateManifestParser.parseClient("""{"release":null,"downloadUrl":null,"channel":"NONE"}""", base))
        val refused = listOf(
            "",
            "not a manifest",
            manifest(sha256 = ""),
            manifest(sha256 = "xyz"),
            manifest(size = "0"),
            manifest(size = (MAX_APK_BYTES + 1).toString()),
            manifest(downloadUrl = "/downloads/ysm-chat.apk"),
            manifest(downloadUrl = "https://elsewhere.test$artifactPath"),
            manifest().replace(""""versionCode":29086272,""", ""),
        )
        for (body in refused) {
            // Passing the body as the message names the manifest that was not refused.
            assertThrows(body, UpdateException::class.java) { UpdateManifestParser.parseClient(body, base) }
        }
        // The download must come over HTTPS from the update server itself.
        assertThrows(UpdateException::class.java) { UpdateManifestParser.parseClient(manifest(), "http://localhost") }
    }

    @Test
    fun aServerAddressEndingInASlashGivesTheSameUpdateAddresses() {
        // A trailing slash on the base must not add a second slash to any path.
        for (base in listOf("https://localhost/app", "https://localhost/app/")) {
            assertEquals("https://localhost/app/downloads/latest.json", UpdateEndpoint.manifest(base))
            assertEquals(
                "https://localhost/app/api/v1/updates/android?currentVersion=1.0&currentVersionCode=1",
                UpdateEndpoint.dynamicManifest(base, "1.0", 1),
            )
            assertEquals("https://localhost/app/downloads/ysm-chat.apk", UpdateEndpoint.apk(base))
        }
    }

    /**
     * Lowercase hex, two digits per byte, 64 characters for a 32-byte digest. A negative byte such
     * as -1 prints as ff, not as a sign.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
