/*
 * Outcome of one network probe. Round-trip time and speeds stay null when unmeasured, and
 * totalBytes adds sent and received bytes.
 */
package com.telvania.chat.meeting

data class NetworkProbeResult(
    val httpRttMs: Double? = null,
    val downloadBps: Long? = null,
    val uploadBps: Long? = null,
    val sentBytes: Int = 0,
    val receivedBytes: Int = 0,
    val attempts: Int = 0,
    val error: String? = null,
) {
    val totalBytes: Int get() = sentBytes + receivedBytes
}
