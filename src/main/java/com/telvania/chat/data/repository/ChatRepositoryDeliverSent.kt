/*
 * Writes a sent message through dao.putRemoteMessage only if isCurrent accepts expectedGeneration;
 * otherwise the message is dropped without any signal.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Message
import com.telvania.chat.data.local.toEntity

internal suspend fun ChatRepository.deliverSent(expectedGeneration: Long, sent: Message) {
    if (isCurrent(expectedGeneration)) dao.putRemoteMessage(sent.toEntity())
}
