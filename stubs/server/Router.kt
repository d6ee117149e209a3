// Stand-in of the chat backend (REST under api/v1 and its WebSocket), which can't be had here:
// the routing of requests to the handlers of each area, and the error shape the app reads.
package com.telvania.chat.stub.server

import com.google.gson.JsonParseException
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * A failed request. The app reads the body as {"error": {"code", "message"}}: ErrorText finds the
 * first "message", and slow mode reads error.code and error.details.
 */
class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

fun badRequest(message: String = "Invalid request") = ApiError(400, "BAD_REQUEST", message)

fun unauthorized(message: String) = ApiError(401, "UNAUTHORIZED", message)

fun forbidden(message: String = "Permission denied") = ApiError(403, "FORBIDDEN", message)

fun notFound(message: String) = ApiError(404, "NOT_FOUND", message)

fun conflict(message: String) = ApiError(409, "CONFLICT", message)

/** One request as a handler sees it: path parameters, query, JSON body and the caller's session. */
class Exchange(val backend: Backend, val request: RecordedRequest, private val params: Map<String, String>) {
    val url: HttpUrl = request.requestUrl ?: throw badRequest()

    /** The session of the bearer token; reading it answers 401 when the token is missing or expired. */
    val session: SessionRecord by lazy { backend.authenticate(request.getHeader("Authorization")) }

    val user: UserRecord get() = backend.userOf(session)

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = url.queryParameter(name)

    fun <T> body(type: Class<T>): T {
        val text = request.body.readUtf8()
        return try {
            backend.gson.fromJson(text, type) ?: throw badRequest()
        } catch (error: JsonParseException) {
            throw badRequest()
        }
    }
}

/** Routes by method and path; `{name}` in a path matches one segment. */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Exchange) -> Any)

    private val routes = mutableListOf<Route>()

    fun get(path: String, handler: (Exchange) -> Any) = add("GET", path, handler)

    fun post(path: String, handler: (Exchange) -> Any) = add("POST", path, handler)

    fun put(path: String, handler: (Exchange) -> Any) = add("PUT", path, handler)

    fun patch(path: String, handler: (Exchange) -> Any) = add("PATCH", path, handler)

    fun delete(path: String, handler: (Exchange) -> Any) = add("DELETE", path, handler)

    private fun add(method: String, path: String, handler: (Exchange) -> Any) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    /** A handler returns a MockResponse as it is, or any other value as a 200 JSON body. */
    fun dispatch(backend: Backend, request: RecordedRequest): MockResponse {
        return try {
            val url = request.requestUrl ?: throw badRequest()
            val segments = url.pathSegments.dropLastWhile { it.isEmpty() }
            var pathMatched = false
            for (route in routes) {
                val params = match(route.segments, segments) ?: continue
                pathMatched = true
                if (route.method != request.method) continue
                val result = route.handler(Exchange(backend, request, params))
                return result as? MockResponse ?: json(backend, 200, result)
            }
            if (pathMatched) throw ApiError(405, "METHOD_NOT_ALLOWED", "Method not allowed")
            throw notFound("Not found")
        } catch (error: ApiError) {
            json(backend, error.status, mapOf("error" to mapOf("code" to error.code, "message" to error.message)))
        }
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((expected, actual) in pattern.zip(segments)) {
            if (expected.startsWith("{") && expected.endsWith("}")) {
                params[expected.substring(1, expected.length - 1)] = actual
            } else if (expected != actual) {
                return null
            }
        }
        return params
    }

    private fun json(backend: Backend, status: Int, body: Any): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(backend.gson.toJson(body))
}
