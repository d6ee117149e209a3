package com.telvania.chat.data.repository

internal suspend fun ChatRepository.enqueueAttachment(uuid: String) {
    deliver(uuid)
}
