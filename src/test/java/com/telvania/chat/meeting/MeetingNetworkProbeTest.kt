/*
 * Runs MeetingNetworkProbe against the stub server through a client that logs every request, and
 * checks what it counts and the byte caps it keeps to. Its steps are a ping, a download capped at
 * 16 KiB and an upload of 16 KiB. A full run measures all three, while a download whose declared
 * size passes the cap ends the run with an error and keeps what the ping measured.
 */
package com.telvania.chat.meeting

import com.telvania.chat.RequestLog
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network probe's three steps and their byte caps against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MeetingNetworkProbeTest {
    private val url = StubServer.start().also { StubServer.reset() }
    private val log = RequestLog()

    /**
     * A new probe is built on each call, using the logging client and a selector holding only the
     * stub server's URL.
     */
    private fun runProbe() = runBlocking {
        MeetingNetworkProbe(OkHttpClient.Builder().addInterceptor(log).build(), ApiEndpointSelector(listOf(url))).run()
    }

    @Test
    fun measuresPingDownloadAndUploadWithinTheirBudgets() {
        val result = runProbe()

        assertNull(result.error)
        assertEquals(3, result.attempts)
        assertNotNull(result.httpRttMs)
        assertTrue(result.downloadBps!! > 0 && result.uploadBps!! > 0)
        // Worked numbers: 16384 bytes are sent; received is the 2-byte ping answer, plus 16384
        // downloaded, plus the 2-byte upload answer, making 16388.
        assertEquals(16 * 1024, result.sentBytes)
        // The ping's and the upload's answers are "{}".
        assertEquals(2 + 16 * 1024 + 2, result.receivedBytes)
        // The probe asks for exactly its cap in the download query.
        assertEquals("bytes=16384", log.entries.single { it.route.endsWith("/download") }.query)
        assertEquals(16 * 1024, log.bodies("POST /api/v1/diagnostics/network/upload").single().length)
    }

    @Test
    fun aDownloadDeclaredAboveItsCapIsRefusedAndWhatWasMeasuredStays() {
        // A server that answers more than the probe asked for.
        synchronized(StubServer.backend) { StubServer.backend.meetings.probeDownloadBytes = 16 * 1024 + 1 }

        val result = runProbe()

        assertNotNull(result.error)
        // Where a full run reports 3, attempts stops at 1 once the download is refused.
        assertEquals(1, result.attempts)
        assertNotNull(result.httpRttMs)
        assertNull(result.downloadBps)
        // Only the ping's 2 bytes are counted, and the refused download adds none.
        assertEquals(2, result.receivedBytes)
        // The probe stops at the refused step: nothing is uploaded.
        assertTrue(log.bodies("POST /api/v1/diagnostics/network/upload").isEmpty())
    }
}
