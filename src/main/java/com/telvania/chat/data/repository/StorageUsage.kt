/*
 * Holds a snapshot of storage use: byte totals, downloaded and recorded files, pending items and
 * per-conversation usage.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.local.ConversationStorageUsage

data class StorageUsage(
    val databaseBytes: Long = 0L,
    val cacheBytes: Long = 0L,
    val backgroundBytes: Long = 0L,
    val downloads: List<StorageFileItem> = emptyList(),
    val recordings: List<StorageFileItem> = emptyList(),
    val pendingBytes: Long = 0L,
    val pendingCount: Int = 0,
    val conversations: List<ConversationStorageUsage> = emptyList(),
) {
    /**
     * Each read re-sums the item sizes, so an empty list gives 0.
     */
    val downloadBytes: Long
        get() = downloads.sumOf { it.size }
    val recordingBytes: Long
        get() = recordings.sumOf { it.size }
}
