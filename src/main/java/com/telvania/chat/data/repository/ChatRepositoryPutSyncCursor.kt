/*
 * Saves the cursor as the event cursor's afterId only when isCurrent accepts the generation.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.local.EventCursorEntity

suspend fun ChatRepository.putSyncCursor(generation: Long, cursor: String) {
    if (isCurrent(generation)) dao.putEventCursor(EventCursorEntity(afterId = cursor))
}
