package com.telvania.chat.call

import java.util.ArrayDeque

/**
 * Bounded queue of remote ICE candidates. When full, the oldest entry is dropped;
 * draining returns only candidates without an epoch or from the current epoch.
 */
class PendingIceQueue<T>(private val capacity: Int = 64) {
    /**
     * At zero capacity, add would call removeFirst on an empty deque and throw.
     */
    init { require(capacity > 0) }

    private val items = ArrayDeque<PendingIceCandidate<T>>()
    val size: Int get() = items.size

    fun add(value: T, epoch: Long?) {
        // Evicting before adding means the size never exceeds capacity.
        while (items.size >= capacity) items.removeFirst()
        items.addLast(PendingIceCandidate(epoch, value))
    }

    fun drain(currentEpoch: Long): List<T> {
        val valid = items.mapNotNull { item ->
            item.value.takeIf { item.epoch == null || item.epoch == currentEpoch }
        }
        // Candidates from stale epochs are discarded too.
        items.clear()
        return valid
    }

    fun clear() = items.clear()
}
