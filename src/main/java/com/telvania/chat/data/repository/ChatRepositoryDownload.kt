package com.telvania.chat.data.repository

import android.os.Environment

import com.telvania.chat.data.local.MessageEntity

import java.io.File

import kotlin.text.Regex

internal suspend fun ChatRepository.download(message: MessageEntity): File {
    // Revoked or moderated messages, or ones without a download URL, throw
    // IllegalArgumentException.
    require(message.revokedAt == null && message.moderatedAt == null) { "消息不可用，附件无法访问" }
    val url = requireNotNull(message.downloadUrl) { "附件尚未上传完成" }
    // getExternalFilesDir can return null, so fall back to an app-private folder.
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads").apply { mkdirs() }
    // Path separators become '_', so "a b/c.pdf" gives "a_b_c.pdf"; a null name gives
    // "attachment".
    val safe = message.fileName.orEmpty().replace(Regex("[^a-zA-Z0-9._\\-\\u4e00-\\u9fa5]"), "_").ifBlank { "attachment" }
    val file = File(dir, "${message.attachmentId}_$safe")
    // An existing file is returned as-is, so repeated calls download only once.
    if (!file.exists()) downloadTo(url, file)
    return file
}
