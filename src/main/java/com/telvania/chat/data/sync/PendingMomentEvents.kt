/*
 * Collects moment change events into a refresh flag and ordered updated and deleted id sets; drain
 * hands them over as one batch and resets.
 */
package com.telvania.chat.data.sync

import com.telvania.chat.data.api.MomentChangedEvent

class PendingMomentEvents {
    private var refresh = false
    private val updated = linkedSetOf<String>()
    private val deleted = linkedSetOf<String>()

    fun add(event: MomentChangedEvent) {
        if (event.momentId.isBlank()) return
        // Once an id is deleted, updates for it are ignored until the next drain; unknown actions
        // are dropped.
        when (event.action) {
            "updated" -> if (event.momentId !in deleted) updated += event.momentId
            "created" -> refresh = true
            "deleted" -> {
                updated.remove(event.momentId)
                deleted += event.momentId
            }
        }
    }

    fun drain(): MomentEventBatch {
        val batch = MomentEventBatch(refresh, updated.toSet() - deleted, deleted.toSet())
        refresh = false
        updated.clear()
        deleted.clear()
        return batch
    }
}
