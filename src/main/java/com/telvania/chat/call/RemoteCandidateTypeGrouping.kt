/*
 * Keys WebRTC stats entries by their candidateType member, so Grouping operations can count or
 * collect remote candidates per type.
 */
package com.telvania.chat.call

import org.webrtc.RTCStats

class RemoteCandidateTypeGrouping(
    private val source: Iterable<RTCStats>
) : Grouping<RTCStats, String> {
    override fun sourceIterator(): Iterator<RTCStats> {
        return source.iterator()
    }

    override fun keyOf(element: RTCStats): String {
        // A missing candidateType puts the entry under the key "unknown".
        return element.members["candidateType"]?.toString() ?: "unknown"
    }
}
