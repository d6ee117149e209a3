/*
 * Sends each request to the selector's current base URL. For GET and HEAD, it retries once on the
 * next endpoint after an IOException or a 502, 503 or 504 response. Each pass reads the shared
 * current endpoint again, so the retry uses the one just rotated to.
 */
package com.telvania.chat.data.api

import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

class ApiEndpointInterceptor @Inject constructor(
    private val endpoints: ApiEndpointSelector
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var retryUsed = false

        // Safe requests get one retry against the next endpoint after a transport failure or gateway error.
        while (true) {
            val baseUrl = endpoints.currentBaseUrl()
            val response = try {
                chain.proceed(endpoints.rewrite(originalRequest, baseUrl))
            } catch (error: IOException) {
                // The rotation request comes before the retry and method checks. A second failure
                // or a POST therefore still moves later calls to the next endpoint while this call
                // rethrows.
                if (
                    chain.call().isCanceled() ||
                    !error.isExplicitTransportFailure() ||
                    !endpoints.reportTransportFailure(baseUrl) ||
                    retryUsed ||
                    originalRequest.method !in SAFE_METHODS
                ) {
                    throw error
                }
                retryUsed = true
                continue
            }

            if (
                response.code !in RETRYABLE_STATUSES ||
                !endpoints.reportTransportFailure(baseUrl) ||
                retryUsed ||
                originalRequest.method !in SAFE_METHODS
            ) {
                return response
            }

            // The discarded response is closed so its connection is released before the retry.
            response.close()
            retryUsed = true
        }
    }

    private companion object {
        val SAFE_METHODS = setOf("GET", "HEAD")
        val RETRYABLE_STATUSES = setOf(502, 503, 504)
    }
}
