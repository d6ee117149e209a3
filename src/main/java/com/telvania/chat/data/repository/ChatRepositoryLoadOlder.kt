/*
 * Stores every message of an older page when the generation is current; unlike
 * loadInitialMessages, it applies no localPrunedSeq filter.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.MessagePage
import com.telvania.chat.data.local.toEntity

internal suspend fun ChatRepository.loadOlder(expectedGeneration: Long, page: MessagePage) {
    if (!isCurrent(expectedGeneration)) return
    page.items.forEach { dao.putRemoteMessage(it.toEntity()) }
}
