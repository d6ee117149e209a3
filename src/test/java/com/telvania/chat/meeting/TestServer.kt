package com.telvania.chat.meeting

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The backend for the meeting tests: a local HTTP server whose routes ("METHOD /path", without the
 * query) answer with what the test sets; it keeps every request it receives.
 */
class TestServer : AutoCloseable {
    class Reply(val status: Int = 200, val body: ByteArray = "{}".toByteArray())

    class Received(val route: String, val query: String?, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    private val routes = ConcurrentHashMap<String, (Received) -> Reply>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Received(
                "${exchange.requestMethod} ${exchange.requestURI.path}",
                exchange.requestURI.query,
                exchange.requestBody.readBytes().decodeToString(),
            )
            received += request
            val reply = routes[request.route]?.invoke(request) ?: Reply(404, """{"error":"Not found"}""".toByteArray())
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun on(route: String, reply: (Received) -> Reply) {
        routes[route] = reply
    }

    fun json(route: String, body: (Received) -> String) = on(route) { Reply(body = body(it).toByteArray()) }

    fun bodies(route: String): List<String> = received.filter { it.route == route }.map { it.body }

    override fun close() = server.stop(0)
}
