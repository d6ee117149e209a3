/*
 * Passes clientMsgId to dao.failOutbox with no generation check, unlike the deliver functions.
 */
package com.telvania.chat.data.repository

internal suspend fun ChatRepository.failDelivery(clientMsgId: String) {
    dao.failOutbox(clientMsgId)
}
