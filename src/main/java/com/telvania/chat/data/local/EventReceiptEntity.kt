package com.telvania.chat.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An event already applied; receivedAt is in epoch milliseconds.
 */
@Entity(tableName = "event_receipts")
data class EventReceiptEntity(
    @PrimaryKey val eventId: String,
    val receivedAt: Long,
)
