// Stand-in of the chat backend, which can't be had here: the Android update check and the download
// of the offered APK, as AppUpdateManager and ApkDownloader call them.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ClientRelease
import com.telvania.chat.data.api.ClientUpdateManifest
import java.security.MessageDigest
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** The release offered to older app versions (none by default) and the APK bytes its download serves. */
class Updates {
    var release: ClientRelease? = null
    /** Whether callers must install the release to go on (the manifest's forceUpdate). */
    var forced = false
    /** What the release's download serves; a test may change it after the offer to corrupt the download. */
    var apk = ByteArray(0)

    /** Offers [apk] as release [versionCode], with the size and SHA-256 of these bytes. */
    fun offer(version: String, versionCode: Long, apk: ByteArray, forced: Boolean = false) {
        val now = Instant.now().toString()
        release = ClientRelease(
            id = "r$versionCode",
            version = version,
            versionCode = versionCode,
            artifactName = "ysm-chat-$version.apk",
            size = apk.size.toString(),
            sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
            createdAt = now,
            updatedAt = now,
        )
        this.apk = apk
        this.forced = forced
    }

    fun clear() {
        release = null
        forced = false
        apk = ByteArray(0)
    }
}

fun Router.updateRoutes() {
    // The release offered is the one set when its versionCode is above the caller's.
    get("/api/v1/updates/android") { exchange ->
        val currentCode = exchange.query("currentVersionCode")?.toLongOrNull()?.takeIf { it > 0 } ?: throw badRequest()
        val updates = exchange.backend.updates
        val release = updates.release?.takeIf { (it.versionCode ?: 0L) > currentCode }
        if (release == null) {
            ClientUpdateManifest()
        } else {
            ClientUpdateManifest(release, "/api/v1/updates/artifacts/${release.id}/${release.artifactName}", "STABLE", updates.forced)
        }
    }

    get("/api/v1/updates/artifacts/{id}/{name}") { exchange ->
        val updates = exchange.backend.updates
        updates.release?.takeIf { it.id == exchange.param("id") && it.artifactName == exchange.param("name") }
            ?: throw notFound("Artifact not found")
        MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(updates.apk))
    }
}
