/*
 * Tracks bytes read by network probes against two caps. Each RequestBudget from request() keeps
 * its own per-request count. Every RequestBudget from the same ProbeBudget also adds to the shared
 * totalBytes, because the inner class writes the outer field.
 */
package com.telvania.chat.meeting

internal class ProbeBudget(
    val maxPerRequestBytes: Int = MAX_PER_REQUEST_BYTES,
    val maxTotalBytes: Int = MAX_TOTAL_BYTES,
) {
    var totalBytes: Int = 0
        private set

    fun request() = RequestBudget()

    inner class RequestBudget {
        var requestBytes: Int = 0
            private set

        val remainingRequestBytes: Int
            get() = maxPerRequestBytes - requestBytes

        val remainingTotalBytes: Int
            get() = maxTotalBytes - totalBytes

        @Throws(ProbeBudgetExceeded::class)
        fun charge(bytes: Int) {
            require(bytes >= 0) { "流量计数不能为负数" }
            // The check runs before either counter changes, so a rejected charge leaves both
            // counters as they were. With the defaults, after 60 KiB in one request a 5 KiB charge
            // throws.
            if (bytes > remainingRequestBytes || bytes > remainingTotalBytes) {
                throw ProbeBudgetExceeded("网络探针超过流量上限，已停止读取")
            }
            requestBytes += bytes
            totalBytes += bytes
        }
    }

    companion object {
        const val MAX_PER_REQUEST_BYTES = 64 * 1024
        const val MAX_TOTAL_BYTES = 256 * 1024
    }
}
