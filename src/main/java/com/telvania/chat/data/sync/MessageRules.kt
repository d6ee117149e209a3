/*
 * Stateless message rules: allowed reactions, finding and normalizing http links in text, checking
 * link hosts, own-message status labels, sequence gap checks, send-claim eligibility and client-id
 * deduplication. httpUrlMatches depends on normalizeHttpUrl to reject candidates that are not
 * valid URIs.
 */
package com.telvania.chat.data.sync

import java.net.URI

object MessageRules {
    val quickReactions: List<String> = listOf("👍")
    val allowedReactions: List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🎉", "🔥")

    private val httpUrlRegex = Regex(
        "(?i)(?:https?://|www\\.)[^\\s<>\"'，。！？；：、）】》”’]+",
    )
    private val trailingUrlPunctuation = Regex("[.,!?;:'\"，。！？；：、）】》”’]+$")

    data class HttpUrlMatch(
        val start: Int,
        val endExclusive: Int,
        val text: String,
        val url: String,
    )

    fun isReactionAllowed(emoji: String): Boolean = allowedReactions.contains(emoji)

    fun httpUrlMatches(text: String): List<HttpUrlMatch> =
        httpUrlRegex.findAll(text).mapNotNull { match ->
            val trimmed = match.value.replace(trailingUrlPunctuation, "")
            if (trimmed.isEmpty()) {
                return@mapNotNull null
            }
            val candidate = if (trimmed.startsWith("www.", ignoreCase = true)) {
                "https://$trimmed"
            } else {
                trimmed
            }
            // A candidate that fails URI parsing or the scheme, host or userInfo check is skipped
            // instead of thrown.
            val normalized = runCatching { normalizeHttpUrl(candidate) }.getOrNull() ?: return@mapNotNull null
            // Only trailing characters are trimmed, so the start stays the same and the end is the
            // start plus the trimmed length.
            HttpUrlMatch(
                start = match.range.first,
                endExclusive = match.range.first + trimmed.length,
                text = trimmed,
                url = normalized,
            )
        }.toList()

    fun isInternalHttpUrl(raw: String, baseUrl: String): Boolean {
        val url = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        val base = runCatching { URI(baseUrl.trim()) }.getOrNull() ?: return false
        val validScheme = setOf("http", "https")
        // The raw URL and the base URL each need an http(s) scheme, a host and no userInfo, or the
        // result is false.
        if (url.scheme?.lowercase() !in validScheme || url.host == null || !url.userInfo.isNullOrEmpty()) {
            return false
        }
        if (base.scheme?.lowercase() !in validScheme || base.host == null || !base.userInfo.isNullOrEmpty()) {
            return false
        }

        val trustedHosts = setOf("chat-one.example", "www.chat-one.example", "chat-two.example", "www.chat-two.example")
        val host = url.host.lowercase()
        // Host comparison ignores case, port and path.
        return host in trustedHosts || host == base.host?.lowercase()
    }

    fun containsHttpUrl(text: String): Boolean = httpUrlRegex.containsMatchIn(text)

    fun normalizeHttpUrl(raw: String): String {
        val uri = URI(raw.trim())
        val scheme = uri.scheme?.lowercase()
        require(
            scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo.isNullOrEmpty(),
        ) {
            "仅支持有效的 HTTP/HTTPS 链接"
        }
        return uri.toASCIIString()
    }

    fun ownStatusText(
        group: Boolean,
        localStatus: String,
        deliveryStatus: String?,
        deliveredAt: String?,
        readCount: Int?,
    ): String? {
        if (localStatus != "SENT") return null
        // Group messages show only a read count, with null counted as zero. In one-to-one chats a
        // deliveredAt value alone is enough for the delivered label.
        if (group) return "${readCount ?: 0} 人已读"
        return when {
            deliveryStatus == "READ" -> "已读"
            deliveryStatus == "DELIVERED" || deliveredAt != null -> "已送达未读"
            else -> "未送达"
        }
    }

    /**
     * True when incoming skips past the local max plus one (local 5, incoming 7). Also true when
     * the conversation's last seq is ahead of both (local 5, incoming 6, last 8). A null local max
     * counts as 0.
     */
    fun needsGapSync(
        localMaxSeq: Long?,
        incomingSeq: Long,
        conversationLastSeq: Long = incomingSeq,
    ): Boolean =
        incomingSeq > (localMaxSeq ?: 0L) + 1L ||
            conversationLastSeq > maxOf(localMaxSeq ?: 0L, incomingSeq)

    fun nextAfterSeq(localMaxSeq: Long?): Long = localMaxSeq ?: 0L

    fun isClaimAllowed(status: String): Boolean =
        status == "QUEUED" || status == "FAILED"

    fun <T> deduplicateByClientId(
        existingClientIds: Set<String>,
        incoming: List<T>,
        clientId: (T) -> String,
    ): List<T> {
        // add returns false for ids already in existingClientIds or seen earlier in incoming, so
        // first occurrences are kept in order.
        val seen = existingClientIds.toMutableSet()
        return incoming.filter { seen.add(clientId(it)) }
    }
}
