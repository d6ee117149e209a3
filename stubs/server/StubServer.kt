// Stand-in of the chat backend (REST under api/v1 and its WebSocket), which can't be had here. It
// serves on 127.0.0.1 through okhttp's MockWebServer with a dispatcher of its own over in-memory
// state: in-process for tests (start, reset), or as a program (main).
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ApiEndpointSelector
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer {
    /** Lines of `username password [base32 2fa-secret]`; blank lines and lines from '#' on are skipped. */
    const val DEFAULT_SEED_FILE = "stubs/server/seed.txt"

    /** The state that the running server works on; hold its lock to change it from a test. */
    val backend = Backend()

    private val router = Router().apply {
        authRoutes()
        syncRoutes()
        conversationRoutes()
        contactRoutes()
        groupRoutes()
        momentRoutes()
        accountRoutes()
        realtimeRoutes()
    }
    private var server: MockWebServer? = null

    /**
     * Starts the server once per class loader, seeded from [DEFAULT_SEED_FILE], and points the app
     * at it: each call sets ApiEndpointSelector.BASE_URLS_PROPERTY to this server's base URL, so
     * call it before the app first reads ApiEndpointSelector.shared. When that property already
     * names a port on 127.0.0.1 (the build sets one for all tests), the server takes that port;
     * otherwise a free one. Returns the base URL, e.g. http://127.0.0.1:41234.
     */
    @Synchronized
    fun start(): String {
        val configured = System.getProperty(ApiEndpointSelector.BASE_URLS_PROPERTY)?.toHttpUrlOrNull()
            ?.takeIf { it.host == "127.0.0.1" }
        val running = server ?: serve(configured?.port ?: 0, File(DEFAULT_SEED_FILE).readLines()).also { server = it }
        val baseUrl = baseUrl(running)
        System.setProperty(ApiEndpointSelector.BASE_URLS_PROPERTY, baseUrl)
        return baseUrl
    }

    /** Clears all state (users, sessions, conversations, calls, events; open sockets are closed) and seeds it again. */
    fun reset(seed: List<String> = File(DEFAULT_SEED_FILE).readLines()) {
        synchronized(backend) {
            backend.clear()
            seed(seed)
        }
    }

    /** Usage: StubServer [port] [seed file or "username password [2fa-secret]"]... */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: 8080
        val seed = args.drop(1).flatMap { if (File(it).isFile) File(it).readLines() else listOf(it) }
            .ifEmpty { File(DEFAULT_SEED_FILE).readLines() }
        val running = serve(port, seed)
        println("Stand-in backend at ${baseUrl(running)}")
        println("Point the app at it with -D${ApiEndpointSelector.BASE_URLS_PROPERTY}=${baseUrl(running)}")
        Thread.currentThread().join()
    }

    private fun serve(port: Int, seed: List<String>): MockWebServer {
        reset(seed)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them.
                while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) { }
                return synchronized(backend) { router.dispatch(backend, request) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server
    }

    private fun seed(lines: List<String>) {
        lines.map { it.substringBefore('#').trim() }.filter(String::isNotEmpty).forEach { line ->
            val fields = line.split(Regex("\\s+"))
            require(fields.size in 2..3) { "Seed line must be: username password [2fa-secret]: $line" }
            backend.addUser(fields[0], fields[1], fields.getOrNull(2))
        }
    }

    private fun baseUrl(server: MockWebServer): String = "http://127.0.0.1:${server.port}"
}
