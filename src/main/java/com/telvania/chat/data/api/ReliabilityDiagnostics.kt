/*
 * Builds one-line reliability summaries and keeps a bounded history that callers can copy; record
 * and snapshot lock the same object monitor, so neither sees a half-trimmed deque.
 */
package com.telvania.chat.data.api

import android.util.Log

/** 在内存中保留最近 MAX_ENTRIES 条经过清理的状态摘要，并逐条写入日志。 */
object ReliabilityDiagnostics {
  private const val TAG = "YSMReliability"
  private const val MAX_ENTRIES = 64
  private val entries = ArrayDeque<String>()

  @Synchronized
  fun record(
    reason: String,
    generation: Long? = null,
    cursor: String? = null,
    gaps: Int? = null,
    outbox: Int? = null,
    pendingAcks: Int? = null,
  ) {
    val entry = buildString {
      // Reason keeps only letters, digits, underscores and hyphens, capped at 40 characters; "net
      // down!" becomes "netdown", and an all-symbol reason becomes "unknown".
      append("reason=").append(reason.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40).ifBlank { "unknown" })
      generation?.let { append(" generation=").append(it) }
      append(" cursor=").append(cursor?.take(64) ?: "-")
      // Negative counts are clamped to zero.
      gaps?.let { append(" gaps=").append(it.coerceAtLeast(0)) }
      outbox?.let { append(" outbox=").append(it.coerceAtLeast(0)) }
      pendingAcks?.let { append(" pendingAcks=").append(it.coerceAtLeast(0)) }
    }
    entries.addLast(entry)
    // Once the deque grows past 64, the oldest entries are dropped.
    while (entries.size > MAX_ENTRIES) entries.removeFirst()
    // Logging failures are swallowed so that recording itself never throws.
    runCatching { Log.i(TAG, entry) }
  }

  @Synchronized
  fun snapshot(): List<String> = entries.toList()
}
