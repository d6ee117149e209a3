package com.telvania.chat.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How far a MEGA conversation's history is synced, against the latest seq seen.
 */
@Entity(tableName = "mega_sync_state")
data class MegaSyncStateEntity(
    @PrimaryKey val conversationId: String,
    @ColumnInfo(defaultValue = "0") val syncedSeq: Long = 0,
    @ColumnInfo(defaultValue = "0") val observedLatestSeq: Long = 0,
    @ColumnInfo(defaultValue = "1") val sampleVersion: Long = 1,
)
