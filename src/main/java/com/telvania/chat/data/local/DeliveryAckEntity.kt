package com.telvania.chat.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A delivery acknowledgement waiting to be sent for a received message.
 */
@Entity(tableName = "delivery_acks")
data class DeliveryAckEntity(
    @PrimaryKey val messageId: String,
    val enqueuedAt: Long,
)
