/*
 * Builds update URLs from a server base address and checks the download links that come back from
 * it. The manifest and APK builders append fixed paths after trimming trailing slashes.
 * dynamicManifest adds the device version as query parameters. download accepts only a relative
 * artifact path and resolves it against the base, throwing UpdateException otherwise.
 */
package com.telvania.chat.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.text.Regex

/**
 * 客户端只允许请求 backend 给出的相对下载端点，避免 JSON 把下载劫持到任意域名。
 */
object UpdateEndpoint {
    /**
     * Matches exactly two non-empty segments after the artifacts prefix, with no further slash,
     * query or fragment, for example /api/v1/updates/artifacts/a/b.apk.
     */
    private val downloadEndpoint = Regex("^/api/v1/updates/artifacts/[^/?#]+/[^/?#]+$")

    /** 构建更新清单文件地址，若服务端地址中已经包含路径，也保持这个前缀生效。 */
    fun manifest(baseUrl: String): String =
        baseUrl.trimEnd('/') + "/downloads/latest.json"

    /** 构建基于设备当前版本的动态更新请求地址。 */
    fun dynamicManifest(
        baseUrl: String,
        currentVersion: String,
        currentVersionCode: Int
    ): String {
        val endpoint = "${baseUrl.trimEnd('/')}/api/v1/updates/android"
            .toHttpUrlOrNull()
            ?: throw UpdateException("更新服务地址无效")
        // Runs after URL parsing, so an invalid base reports UpdateException first, while a zero
        // or negative code throws IllegalArgumentException instead.
        require(currentVersionCode > 0) { "当前版本号无效" }
        return endpoint.newBuilder()
            .addQueryParameter("currentVersion", currentVersion)
            .addQueryParameter("currentVersionCode", currentVersionCode.toString())
            .build()
            .toString()
    }

    /** 构建 APK 下载地址。 */
    fun apk(baseUrl: String): String =
        baseUrl.trimEnd('/') + "/downloads/ysm-chat.apk"

    /** 校验并把相对下载端点解析成同源 HTTPS URL，拒绝带用户名或密码的地址。 */
    @Throws(UpdateException::class)
    fun download(baseUrl: String, rawUrl: String): String {
        val base = baseUrl.toHttpUrlOrNull()
            ?: throw UpdateException("更新服务地址无效")
        val endpoint = rawUrl.trim()
            .takeIf(downloadEndpoint::matches)
            ?: throw UpdateException("更新下载地址无效")
        val resolved = base.resolve(endpoint)
            ?: throw UpdateException("更新下载地址无效")
        val sameOrigin = resolved.scheme == base.scheme &&
            resolved.host == base.host &&
            resolved.port == base.port
        val httpsVerified = resolved.scheme == "https"
        // Because the scheme must be https, an http base URL always fails here; any resolved
        // address carrying a user name or password is rejected too.
        if (!sameOrigin || !httpsVerified || resolved.username.isNotEmpty() || resolved.password.isNotEmpty()) {
            throw UpdateException("更新下载地址不安全")
        }
        return resolved.toString()
    }
}
