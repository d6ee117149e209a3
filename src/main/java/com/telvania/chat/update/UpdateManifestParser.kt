package com.telvania.chat.update

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.telvania.chat.data.api.ClientUpdateManifest

/**
 * Reads the answer of GET api/v1/updates/android (a ClientUpdateManifest). A manifest without a
 * release means there is nothing to install; a release the downloader could not fetch or verify
 * is refused with an UpdateException.
 */
object UpdateManifestParser {
    private val gson = Gson()
    private val sha256Hex = Regex("^[0-9a-fA-F]{64}$")

    fun isNewerVersion(remoteVersionCode: Long, currentVersionCode: Int): Boolean =
        remoteVersionCode > currentVersionCode

    @Throws(UpdateException::class)
    fun parseClient(body: String, baseUrl: String): AppUpdateInfo? {
        val manifest = try {
            gson.fromJson(body, ClientUpdateManifest::class.java)
        } catch (error: JsonParseException) {
            throw UpdateException("更新清单格式无效", error)
        } ?: throw UpdateException("更新清单为空")
        val release = manifest.release ?: return null
        val versionCode = release.versionCode?.takeIf { it > 0 }
            ?: throw UpdateException("更新清单版本号无效")
        // The size travels as a decimal string.
        val size = release.size.toLongOrNull()?.takeIf { it in 1..MAX_APK_BYTES }
            ?: throw UpdateException("更新包大小无效或超过 512 MB")
        if (!sha256Hex.matches(release.sha256)) throw UpdateException("更新清单缺少有效的 SHA-256")
        val downloadUrl = UpdateEndpoint.download(
            baseUrl = baseUrl,
            rawUrl = manifest.downloadUrl ?: throw UpdateException("更新下载地址无效"),
        )
        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = release.version,
            size = size,
            sha256 = release.sha256,
            downloadUrl = downloadUrl,
            forceUpdate = manifest.forceUpdate,
        )
    }
}
