/*
 * Sends an attachment by passing its client message id to deliver.
 */
package com.telvania.chat.data.repository

internal suspend fun ChatRepository.deliverAttachment(clientMsgId: String) {
    deliver(clientMsgId)
}
