package com.telvania.chat.data.repository

import android.net.Uri
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.media.AudioRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a playable local file for a voice message or an audio file message, preferring local
 * data over a download.
 */
internal suspend fun ChatRepository.voiceFile(message: MessageEntity): File = withContext(Dispatchers.IO) {
    val playable = message.type == "VOICE" || (
            message.type == "FILE" &&
                    AudioRules.isSupported(message.mimeType, message.fileName)
            )
    // Revoked or moderated messages are refused even when a cached copy exists.
    require(message.revokedAt == null && message.moderatedAt == null && playable) { "音频不可用" }
    val cacheExtension = AudioRules.cacheExtension(message.mimeType, message.fileName)
    val directory = File(context.cacheDir, "voice-playback").apply { mkdirs() }
    // The cache is keyed by message id, so an existing copy is reused without checking its
    // contents.
    val target = File(directory, "${message.id}.${cacheExtension}")
    val localValue = message.localUri
    if (localValue != null) {
        val uri = Uri.parse(localValue)
        // Non-file URIs, such as content URIs, are copied into the cache once. File URIs are read
        // in place.
        if (!localValue.startsWith("file:")) {
            if (!target.exists()) copyLocalTo(uri, target)
            return@withContext target
        }
        val localFile = File(requireNotNull(uri.path))
        // A missing local file falls through to the download path below.
        if (localFile.exists()) return@withContext localFile
    }
    // Only reached with no usable local copy, so a message still uploading fails here.
    val downloadUrl = message.downloadUrl ?: throw IllegalArgumentException("音频尚未上传完成")
    if (!target.exists()) downloadTo(downloadUrl, target)
    target
}
