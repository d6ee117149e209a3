/*
 * Delivers a text message by passing its client id to deliver.
 */
package com.telvania.chat.data.repository

suspend fun ChatRepository.deliverText(clientMsgId: String) {
    deliver(clientMsgId)
}
