/*
 * Filters incoming call signals. It drops any repeated signal id and any signal from a stale
 * restart epoch. Offers may move the epoch forward, while answers and ICE must match the current
 * epoch exactly. beginRestart raises the local epoch and reset clears all state. Remembered ids
 * are capped, and the oldest are evicted first because LinkedHashSet keeps insertion order.
 */
package com.telvania.chat.call

class CallSignalGuard(private val maxSeenSignals: Int = 128) {
    init { require(maxSeenSignals > 0) }

    var epoch: Long = 0
        private set

    private val seenSignals = LinkedHashSet<String>()

    fun acceptOffer(epoch: Long?, signalId: String?): Boolean =
        accept(epoch, signalId, allowNewer = true)

    fun acceptAnswer(epoch: Long?, signalId: String?): Boolean =
        accept(epoch, signalId, allowNewer = false)

    fun acceptIce(epoch: Long?, signalId: String?): Boolean =
        accept(epoch, signalId, allowNewer = false)

    fun beginRestart(): Long = ++epoch

    fun reset() {
        epoch = 0
        seenSignals.clear()
    }

    private fun accept(
        incomingEpoch: Long?,
        signalId: String?,
        allowNewer: Boolean,
    ): Boolean {
        if (signalId != null && signalId in seenSignals) return false
        // With epoch 2, an offer at 3 is accepted and sets the epoch to 3, after which an answer
        // at 2 is rejected. A null epoch skips this check.
        if (incomingEpoch != null) {
            if (allowNewer) {
                if (incomingEpoch < epoch) return false
                if (incomingEpoch > epoch) epoch = incomingEpoch
            } else if (incomingEpoch != epoch) {
                return false
            }
        }
        if (!signalId.isNullOrBlank()) {
            seenSignals += signalId
            // Drop the oldest ids once the remembered set grows past its limit.
            while (seenSignals.size > maxSeenSignals) {
                seenSignals.remove(seenSignals.firstOrNull() ?: return true)
            }
        }
        return true
    }
}
