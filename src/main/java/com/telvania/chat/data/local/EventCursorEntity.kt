package com.telvania.chat.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id after which the next event page is fetched.
 */
@Entity(tableName = "event_cursor")
data class EventCursorEntity(
    @PrimaryKey val key: String = EVENT_CURSOR_KEY,
    val afterId: String?,
)
