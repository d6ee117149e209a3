/*
 * Parses and checks the configured API base URLs, drops duplicates and starts at a random one.
 * Callers read the current URL, rewrite requests to it and advance it after a failure. The
 * instance lock guards the index, and the companion keeps one process-wide selector for each URL
 * string.
 */
package com.telvania.chat.data.api

import com.telvania.chat.BuildConfig
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class ApiEndpointSelector(
    configuredUrls: List<String>,
    random: () -> Double = Random.Default::nextDouble
) {
    private val endpoints: List<HttpUrl>
    private val baseUrls: List<String>
    private var currentIndex: Int

    init {
        val parsed = configuredUrls.map { rawUrl ->
            val url = requireNotNull(rawUrl.trim().toHttpUrlOrNull()) { "API endpoint is invalid" }
            require(url.scheme == "http" || url.scheme == "https") { "API endpoint must use HTTP or HTTPS" }
            require(url.username.isEmpty() && url.password.isEmpty() && url.query == null) {
                "API endpoint must not contain credentials or a query"
            }
            url
        }
        val distinct = parsed.distinctBy { it.toString() }
        require(distinct.isNotEmpty()) { "At least one API endpoint is required" }
        endpoints = distinct
        // Trailing slashes are stripped, and these strings are what currentBaseUrl returns and
        // reportTransportFailure compares against.
        baseUrls = endpoints.map { it.toString().trimEnd('/') }
        // The cap keeps the index below the size: a draw of 0.7 with three endpoints gives 2,
        // while a draw of 1.0 would give 3 without it.
        currentIndex = ((random().coerceIn(0.0, 0.999999999)) * endpoints.size).toInt()
    }

    fun currentBaseUrl(): String = synchronized(this) { baseUrls[currentIndex] }

    fun rewrite(request: Request, baseUrl: String): Request {
        // Only the scheme, host and port are taken, so any path in the base URL is not applied.
        val replacement = baseUrl.toHttpUrl()
        val endpoint = request.url.newBuilder()
            .scheme(replacement.scheme)
            .host(replacement.host)
            .port(replacement.port)
            .build()
        return request.newBuilder().url(endpoint).build()
    }

    fun reportTransportFailure(failedBaseUrl: String): Boolean {
        synchronized(this) {
            // A URL that is no longer current means another caller already rotated, so concurrent
            // failures on one endpoint advance only once; from index 2 of 3 the next index is 0.
            if (endpoints.size == 1 || baseUrls[currentIndex] != failedBaseUrl) return false
            currentIndex = (currentIndex + 1) % endpoints.size
            return true
        }
    }

    companion object {
        /**
         * A JVM system property that, when set, replaces BuildConfig.API_BASE_URLS, so that runs
         * and tests point the app at a server on this machine. It is read on each use of shared,
         * which stays the same selector while the URLs stay the same.
         */
        const val BASE_URLS_PROPERTY = "com.telvania.chat.apiBaseUrls"

        private var sharedUrls: String? = null
        private var sharedSelector: ApiEndpointSelector? = null

        val shared: ApiEndpointSelector
            get() = synchronized(this) {
                val urls = System.getProperty(BASE_URLS_PROPERTY) ?: BuildConfig.API_BASE_URLS
                // A changed URL string builds a new selector with a fresh random start; an empty
                // entry, such as one left by a trailing comma, makes the constructor throw.
                sharedSelector?.takeIf { urls == sharedUrls }
                    ?: ApiEndpointSelector(urls.split(',')).also { sharedUrls = urls; sharedSelector = it }
            }
    }
}
