package com.telvania.chat.update

import android.content.Intent
import android.provider.Settings
import com.telvania.chat.data.api.ApiEndpointSelector
import java.io.IOException
import java.security.MessageDigest
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateFlowTest {
    @get:Rule
    val temporary = TemporaryFolder()

    private val apk = "APK bytes of the next release".toByteArray()
    private val apkSha256 = sha256(apk)
    private val artifactPath = "/api/v1/updates/artifacts/r2/ysm-chat.apk"

    /** Answers requests from the given routes in place of a server; nothing leaves the JVM. */
    private fun client(requested: MutableList<HttpUrl> = mutableListOf(), route: (HttpUrl) -> ResponseBody?) =
        OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url
            requested += url
            val body = route(url)
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(if (body == null) 404 else 200)
                .message(if (body == null) "Not Found" else "OK")
                .body(body ?: "".toResponseBody())
                .build()
        }.build()

    private fun manifest(size: String = apk.size.toString(), sha256: String = apkSha256, downloadUrl: String = artifactPath) =
        """{"release":{"id":"r2","version":"1.1","versionCode":29086272,"artifactName":"ysm-chat.apk",""" +
            """"size":"$size","sha256":"$sha256"},"downloadUrl":"$downloadUrl","channel":"STABLE"}"""

    @Test
    fun aNewerReleaseIsDownloadedAndHandedToTheSystemInstaller() {
        val context = RuntimeEnvironment.getApplication()
        val requested = mutableListOf<HttpUrl>()
        val client = client(requested) { url ->
            when (url.encodedPath) {
                "/api/v1/updates/android" -> manifest().toResponseBody("application/json".toMediaType())
                artifactPath -> apk.toResponseBody()
                else -> null
            }
        }
        val manager = AppUpdateManager(context, client, ApiEndpointSelector(listOf("https://localhost")))

        manager.checkForUpdates(manual = true)
        val ready = awaitReadyToInstall(manager)
        assertEquals("29086271", requested.first().queryParameter("currentVersionCode"))
        assertArrayEquals(apk, ready.apk.readBytes())

        // Without the install permission the "install unknown apps" setting opens first.
        manager.installUpdate()
        assertTrue(manager.state.value is AppUpdateState.InstallPermissionRequired)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        manager.installUpdate()
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(APK_MIME_TYPE, install.type)
        assertEquals("${context.packageName}.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aDownloadWhoseSizeOrSha256DiffersFromTheManifestLeavesNoFile() {
        val info = { size: Int, sha256: String ->
            AppUpdateInfo(2, "1.1", size.toLong(), sha256, downloadUrl = "https://localhost$artifactPath")
        }
        // Each case: the manifest's entry, the body and whether the body declares its length.
        val cases = listOf(
            Triple(info(apk.size, sha256("other bytes".toByteArray())), apk, true),
            Triple(info(apk.size + 1, apkSha256), apk, true),
            Triple(info(apk.size - 1, apkSha256), apk, false),
            Triple(info(apk.size + 1, apkSha256), apk, false),
        )
        for ((entry, bytes, declared) in cases) {
            val body = if (declared) bytes.toResponseBody() else Buffer().write(bytes).asResponseBody(null, -1)
            val downloader = ApkDownloader(client { body }, temporary.root)
            assertThrows(IOException::class.java) { downloader.download(entry) }
            assertFalse(downloader.apkFile(entry).exists())
            assertFalse(downloader.partFile(entry).exists())
        }
    }

    @Test
    fun aManifestTheDownloaderCouldNotCheckIsRefused() {
        val base = "https://localhost"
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
            assertThrows(body, UpdateException::class.java) { UpdateManifestParser.parseClient(body, base) }
        }
        // The download must come over HTTPS from the update server itself.
        assertThrows(UpdateException::class.java) { UpdateManifestParser.parseClient(manifest(), "http://localhost") }
    }

    private fun awaitReadyToInstall(manager: AppUpdateManager): AppUpdateState.ReadyToInstall {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            (manager.state.value as? AppUpdateState.ReadyToInstall)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("No update became ready: ${manager.state.value}")
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
