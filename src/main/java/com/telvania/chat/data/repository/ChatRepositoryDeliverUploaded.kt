/*
 * Writes an uploaded attachment's id, downloadUrl and size against clientMsgId, skipped entirely
 * when isCurrent rejects expectedGeneration.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.Attachment

internal suspend fun ChatRepository.deliverUploaded(expectedGeneration: Long, clientMsgId: String, uploaded: Attachment) {
    if (isCurrent(expectedGeneration)) dao.updateUploadedAttachment(clientMsgId, uploaded.id, uploaded.downloadUrl, uploaded.size)
}
