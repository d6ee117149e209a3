/*
 * Measures the network to the current API endpoint by running a ping, a fixed-size download and a
 * fixed-size upload in sequence. Each step returns a copy of NetworkProbeResult with its own
 * figures added. One ProbeBudget is made per run, and each step takes a per-request budget from
 * it. execute rejects any declared response length over either remaining limit. readResponse
 * charges every byte it reads, so bodies without a declared length are capped too. A failure stops
 * the sequence but keeps what earlier steps recorded.
 */
package com.telvania.chat.meeting

import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.util.userMessage
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 网络诊断：所有传输都有字节预算和总超时；
 * 上下行分别使用独立的 HTTP 请求和响应。
 */
class MeetingNetworkProbe @Inject constructor(
    client: OkHttpClient,
    private val endpoints: ApiEndpointSelector = ApiEndpointSelector.shared
) {
    /**
     * This client overrides the injected client's timeouts. With callTimeout at 8 s, the three
     * sequential calls take at most 24 s, which fits inside the 25 s TOTAL_TIMEOUT_MS.
     */
    private val client = client.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * The steps run in order. If one fails or time runs out, the fields already filled are kept
     * and error is added.
     */
    suspend fun run(): NetworkProbeResult = withContext(Dispatchers.IO) {
        val budget = ProbeBudget()
        var result = NetworkProbeResult()
        try {
            // The timeout's exception is also an Exception, so it lands in the catch below and the
            // partial result is still returned.
            withTimeout(TOTAL_TIMEOUT_MS) {
                result = ping(result, budget)
                result = download(result, budget)
                result = upload(result, budget)
            }
        } catch (error: Exception) {
            // Example: if the upload fails, httpRttMs and downloadBps from the earlier steps stay
            // set alongside error.
            result = result.copy(error = error.userMessage())
        }
        result
    }

    private fun ping(previous: NetworkProbeResult, budget: ProbeBudget): NetworkProbeResult {
        val request = budget.request()
        val started = System.nanoTime()
        val current = execute(Request.Builder()
            .get()
            .url("$baseUrl/api/v1/diagnostics/network/ping")
            .build(), request)
        return current.use { response ->
            if (!response.isSuccessful) throw IOException("Ping 失败（HTTP ${response.code}）")
            // The ping body is still read so that its bytes count against the budget and in
            // receivedBytes.
            val received = readResponse(response, request)
            previous.copy(
                httpRttMs = elapsedMs(started),
                receivedBytes = previous.receivedBytes + received,
                attempts = previous.attempts + 1
            )
        }
    }

    private fun download(previous: NetworkProbeResult, budget: ProbeBudget): NetworkProbeResult {
        val request = budget.request()
        val started = System.nanoTime()
        val current = execute(Request.Builder()
            .get()
            .url("$baseUrl/api/v1/diagnostics/network/download?bytes=$DOWNLOAD_BYTES")
            .header("Accept-Encoding", "identity")
            .build(), request)
        return current.use { response ->
            if (!response.isSuccessful) throw IOException("下行检测失败（HTTP ${response.code}）")
            // An unknown length (-1) passes here, and readResponse then stops reading at
            // DOWNLOAD_BYTES.
            if ((response.body?.contentLength() ?: -1) > DOWNLOAD_BYTES) {
                throw ProbeBudgetExceeded("下行响应超过单次探针上限")
            }
            val received = readResponse(response, request, expectedBytes = DOWNLOAD_BYTES)
            // coerceAtLeast(1) keeps the divisor nonzero. Example: 16384 bytes in 0.5 s gives
            // 16384 × 8 / 0.5 = 262144 bits per second.
            val seconds = (System.nanoTime() - started).coerceAtLeast(1) / 1_000_000_000.0
            previous.copy(
                downloadBps = (received * 8.0 / seconds).toLong(),
                receivedBytes = previous.receivedBytes + received,
                attempts = previous.attempts + 1
            )
        }
    }

    private fun upload(previous: NetworkProbeResult, budget: ProbeBudget): NetworkProbeResult {
        val request = budget.request()
        // The upload size is charged to the request budget before sending, so less budget remains
        // for reading the response.
        request.charge(UPLOAD_BYTES)
        val body = ByteArray(UPLOAD_BYTES).toRequestBody("application/octet-stream".toMediaType())
        val call = Request.Builder()
            .post(body)
            .url("$baseUrl/api/v1/diagnostics/network/upload")
            .build()
        val started = System.nanoTime()
        val current = execute(call, request)
        return current.use { response ->
            if (!response.isSuccessful) throw IOException("上行检测失败（HTTP ${response.code}）")
            val received = readResponse(response, request)
            // The rate uses the full UPLOAD_BYTES over the time until the response body has been
            // read, not only the send time.
            val seconds = (System.nanoTime() - started).coerceAtLeast(1) / 1_000_000_000.0
            previous.copy(
                uploadBps = (UPLOAD_BYTES * 8.0 / seconds).toLong(),
                sentBytes = previous.sentBytes + UPLOAD_BYTES,
                receivedBytes = previous.receivedBytes + received,
                attempts = previous.attempts + 1
            )
        }
    }

    /**
     * Runs before any body bytes are read. A declared length above either remaining count closes
     * the response and throws. An unknown length of -1 is left for readResponse to limit.
     */
    private fun execute(call: Request, budget: ProbeBudget.RequestBudget): Response {
        val response = client.newCall(call).execute()
        val contentLength = response.body?.contentLength() ?: -1
        if (contentLength > budget.remainingRequestBytes || contentLength > budget.remainingTotalBytes) {
            response.close()
            throw ProbeBudgetExceeded("响应声明大小超过探针预算")
        }
        return response
    }

    private fun readResponse(
        response: Response,
        budget: ProbeBudget.RequestBudget,
        expectedBytes: Int? = null
    ): Int {
        // Returns the number of bytes consumed, and a missing body counts as 0.
        val stream = response.body?.byteStream() ?: return 0
        var total = 0
        stream.use {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // Each read is capped by the smaller remaining budget, the bytes still expected
                // and the buffer size. When expectedBytes is null, the target is just the budget.
                val remaining = minOf(budget.remainingRequestBytes, budget.remainingTotalBytes)
                val target = expectedBytes?.minus(total) ?: remaining
                // When expectedBytes is set, reading stops once that many bytes have arrived, and
                // any extra bytes are left unread.
                if (expectedBytes != null && target == 0) break
                if (remaining == 0) {
                    // With the budget used up, one more byte is probed. End of stream finishes
                    // normally, while any further data throws ProbeBudgetExceeded.
                    if (stream.read() < 0) break
                    throw ProbeBudgetExceeded("网络探针达到流量上限")
                }
                val read = stream.read(buffer, 0, minOf(buffer.size, remaining, target))
                if (read < 0) break
                if (read == 0) continue
                budget.charge(read)
                total += read
            }
        }
        return total
    }

    /**
     * This is read on every request, so each step uses whichever endpoint the selector reports at
     * that moment.
     */
    private val baseUrl: String
        get() = endpoints.currentBaseUrl()

    private fun elapsedMs(startedAt: Long): Double = (System.nanoTime() - startedAt) / 1_000_000.0

    companion object {
        /**
         * Each transfer is 16 KiB, which is 16384 bytes.
         */
        private const val DOWNLOAD_BYTES = 16 * 1024
        private const val UPLOAD_BYTES = 16 * 1024
        private const val TOTAL_TIMEOUT_MS = 25_000L
    }
}
