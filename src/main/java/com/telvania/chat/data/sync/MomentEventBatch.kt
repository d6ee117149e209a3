/*
 * Holds one batch of moment changes: a refresh flag, updated ids and deleted ids.
 */
package com.telvania.chat.data.sync

data class MomentEventBatch(
    val refresh: Boolean = false,
    val updatedIds: Set<String> = emptySet(),
    val deletedIds: Set<String> = emptySet(),
)
