package com.telvania.chat.meeting

import com.telvania.chat.data.api.ApiEndpointSelector
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingNetworkProbeTest {
    private val server = TestServer()

    @After
    fun close() = server.close()

    private fun runProbe() = runBlocking {
        MeetingNetworkProbe(OkHttpClient(), ApiEndpointSelector(listOf(server.url))).run()
    }

    @Test
    fun measuresPingDownloadAndUploadWithinTheirBudgets() {
        server.json("GET /api/v1/diagnostics/network/ping") { "{}" }
        server.on("GET /api/v1/diagnostics/network/download") { TestServer.Reply(body = ByteArray(16 * 1024)) }
        server.json("POST /api/v1/diagnostics/network/upload") { "{}" }

        val result = runProbe()

        assertNull(result.error)
        assertEquals(3, result.attempts)
        assertNotNull(result.httpRttMs)
        assertTrue(result.downloadBps!! > 0 && result.uploadBps!! > 0)
        assertEquals(16 * 1024, result.sentBytes)
        assertEquals(2 + 16 * 1024 + 2, result.receivedBytes)
        assertEquals("bytes=16384", server.received.single { it.route.endsWith("/download") }.query)
        assertEquals(16 * 1024, server.bodies("POST /api/v1/diagnostics/network/upload").single().length)
    }

    @Test
    fun aDownloadDeclaredAboveItsCapIsRefusedAndWhatWasMeasuredStays() {
        server.json("GET /api/v1/diagnostics/network/ping") { "{}" }
        server.on("GET /api/v1/diagnostics/network/download") { TestServer.Reply(body = ByteArray(16 * 1024 + 1)) }

        val result = runProbe()

        assertNotNull(result.error)
        assertEquals(1, result.attempts)
        assertNotNull(result.httpRttMs)
        assertNull(result.downloadBps)
        assertEquals(2, result.receivedBytes)
        // The probe stops at the refused step: nothing is uploaded.
        assertTrue(server.bodies("POST /api/v1/diagnostics/network/upload").isEmpty())
    }
}
