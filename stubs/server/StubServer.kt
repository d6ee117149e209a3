// Stand-in of the chat backend (REST under api/v1 and its WebSocket), which can't be had here. It
// serves on 127.0.0.1 through okhttp's MockWebServer with a dispatcher of its own over in-memory
// state: in-process for tests (start, reset, and startTls for a second listener with TLS), or as a
// program (main).
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.ApiEndpointSelector
import java.io.File
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubServer {
    /** Lines of `username password [base32 2fa-secret]`; blank lines and lines from '#' on are skipped. */
    const val DEFAULT_SEED_FILE = "stubs/server/seed.txt"

    /** The state that the running server works on; hold its lock to change it from a test. */
    val backend = Backend()

    private val router = Router().apply {
        authRoutes()
        syncRoutes()
        conversationRoutes()
        messageRoutes()
        redPacketRoutes()
        contactRoutes()
        groupRoutes()
        userRoutes()
        momentRoutes()
        callRoutes()
        attachmentRoutes()
        accountRoutes()
        meetingRoutes()
        settingsRoutes()
        walletRoutes()
        referralRoutes()
        realtimeRoutes()
        updateRoutes()
    }
    /** Runs with each request before the state answers it, outside the state's lock: a test can change the state as a request comes in. */
    @Volatile
    var beforeDispatch: (RecordedRequest) -> Unit = {}

    /** Runs with each answer before it is sent, outside the state's lock: a test can hold an answer back. */
    @Volatile
    var beforeAnswer: (RecordedRequest, MockResponse) -> Unit = { _, _ -> }

    private var server: MockWebServer? = null
    private var tlsServer: MockWebServer? = null

    /**
     * The root certificate that the TLS listener's certificate is made under: a device that has it
     * installed trusts the stand-in.
     */
    val certificate: X509Certificate get() = root.certificate

    private val root by lazy {
        HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in backend root").build()
    }

    /**
     * Starts the server once per class loader, seeded from [DEFAULT_SEED_FILE], and points the app
     * at it: each call sets ApiEndpointSelector.BASE_URLS_PROPERTY to this server's base URL, so
     * apps created after it talk to this server. When that property already names an http port on
     * 127.0.0.1 (the build sets one for all tests), the server takes that port; otherwise a free one. Returns the base URL, e.g. http://127.0.0.1:41234.
     */
    @Synchronized
    fun start(): String {
        val configured = System.getProperty(ApiEndpointSelector.BASE_URLS_PROPERTY)?.toHttpUrlOrNull()
            ?.takeIf { it.host == "127.0.0.1" && !it.isHttps }
        val running = server ?: serve(configured?.port ?: 0, File(DEFAULT_SEED_FILE).readLines()).also { server = it }
        val baseUrl = baseUrl(running)
        System.setProperty(ApiEndpointSelector.BASE_URLS_PROPERTY, baseUrl)
        return baseUrl
    }

    /**
     * Starts, once per class loader, a second listener over the same state that speaks TLS, on a
     * free port, with a certificate for 127.0.0.1 made under [certificate], and points the app at
     * it as start() does. Returns its base URL, e.g. https://127.0.0.1:41235.
     */
    @Synchronized
    fun startTls(): String {
        val running = tlsServer ?: listen(0, tls = true).also { tlsServer = it }
        val baseUrl = "https://127.0.0.1:${running.port}"
        System.setProperty(ApiEndpointSelector.BASE_URLS_PROPERTY, baseUrl)
        return baseUrl
    }

    /**
     * Shuts the plain listener, so that apps find the server unreachable, until [restart] listens
     * on its port again; the state stays as it is.
     */
    @Synchronized
    fun stop() {
        server?.shutdown()
    }

    @Synchronized
    fun restart() {
        server = listen(server!!.port, tls = false)
    }

    /** Clears all state (users, sessions, conversations, calls, events; open sockets are closed) and a test's hooks, and seeds it again. */
    fun reset(seed: List<String> = File(DEFAULT_SEED_FILE).readLines()) {
        beforeDispatch = {}
        beforeAnswer = { _, _ -> }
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
        return listen(port, tls = false)
    }

    private fun listen(port: Int, tls: Boolean): MockWebServer {
        val server = MockWebServer()
        if (tls) {
            val held = HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .signedBy(root)
                .build()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(held, root.certificate).build().sslSocketFactory(), false)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them.
                while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) { }
                beforeDispatch(request)
                return synchronized(backend) { router.dispatch(backend, request) }.also { beforeAnswer(request, it) }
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
