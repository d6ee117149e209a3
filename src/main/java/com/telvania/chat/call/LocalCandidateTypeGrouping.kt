/*
 * Keys WebRTC stats entries by their candidateType member, so Kotlin Grouping operations such as
 * eachCount can tally them per type.
 */
package com.telvania.chat.call

import org.webrtc.RTCStats

class LocalCandidateTypeGrouping(
    private val source: Iterable<RTCStats>
) : Grouping<RTCStats, String> {
    override fun sourceIterator(): Iterator<RTCStats> {
        return source.iterator()
    }

    override fun keyOf(element: RTCStats): String {
        // Entries without a candidateType member are grouped under "unknown" rather than skipped.
        return element.members["candidateType"]?.toString() ?: "unknown"
    }
}
