package com.telvania.chat.data.repository

import android.net.Uri
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.media.AudioRules
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ChatRepository @Inject constructor(
    private val clientConfig: ClientConfigManager,
    private val scope: CoroutineScope,
    private val mediaCompressor: MediaAttachmentCompressor
) : RealtimeListener {

    suspend fun sendAttachment(conversationId: String, uri: Uri, asImage: Boolean): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val originalInfo = readAttachment(uri)
        // When asImage is set, audio normalization is skipped, so the image path never gets an
        // audio MIME type.
        val audioMime = if (asImage) null else AudioRules.normalize(originalInfo.mimeType, originalInfo.name)
        val info = if (audioMime == null) originalInfo else originalInfo.copy(mimeType = audioMime)
        val compressionKind = when {
            asImage -> MediaCompressionKind.IMAGE
            audioMime != null -> MediaCompressionKind.AUDIO
            // Audio that looks like audio but can't be normalized is rejected here, so it never
            // falls through to the image, video or plain-file branches.
            AudioRules.isAudioCandidate(originalInfo.mimeType, originalInfo.name) -> throw IllegalArgumentException("音频格式无法识别，仅支持 MP3、M4A 或 AAC")
            MediaAttachmentCompressor.isImage(info) -> MediaCompressionKind.IMAGE
            MediaAttachmentCompressor.isVideo(info) -> MediaCompressionKind.VIDEO
            else -> null
        }
        // Compressed video or audio still goes out as FILE unless asImage is set.
        val type = if (asImage) "IMAGE" else "FILE"
        if (compressionKind != null) {
            // MIME type of the compressed output for each kind
            val outputMime = when (compressionKind) {
                MediaCompressionKind.IMAGE -> "image/webp"
                MediaCompressionKind.VIDEO -> "video/mp4"
                MediaCompressionKind.AUDIO,
                MediaCompressionKind.VOICE -> "audio/mp4"
            }
            // Permission is checked against the converted MIME type, and before compressing, so a
            // refused send costs no compression work.
            requireSendAllowed(conversationId, type = type, mimeType = outputMime)
            val compressed = mediaCompressor.compress(uri, info, compressionKind)
            enqueueAttachment(conversationId, compressed.uri, type, compressed.info, null)
        } else {
            // The 10 MB cap (10,485,760 bytes) applies only to files sent unconverted. Compressed
            // media skips it.
            require(info.size <= 10 * 1024 * 1024) { "文件过大，单次最多 10 MB" }
            requireSendAllowed(conversationId, type = type, mimeType = info.mimeType)
            enqueueAttachment(conversationId, uri, type, info, null)
        }
    }

    suspend fun sendVideo(
        conversationId: String,
        uri: Uri,
        asFile: Boolean = false
    ): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val info = readAttachment(uri)
        require(info.mimeType.startsWith("video/", ignoreCase = true)) { "请选择有效的视频文件" }
        val type = if (asFile) "FILE" else "VIDEO"
        // The check uses video/mp4 whatever the source format, because the output is always the
        // compressed video.
        requireSendAllowed(conversationId, type = type, mimeType = "video/mp4")
        val compressed = mediaCompressor.compress(uri, info, MediaCompressionKind.VIDEO)
        enqueueAttachment(conversationId, compressed.uri, type, compressed.info, null)
    }

    suspend fun sendAudio(conversationId: String, uri: Uri): Unit = withContext(Dispatchers.IO) {
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        val info = readAttachment(uri)
        val mime = AudioRules.normalize(info.mimeType, info.name)
            ?: throw IllegalArgumentException("仅支持可识别的 MP3、M4A 或 AAC 音频")
        requireSendAllowed(conversationId, type = "FILE", mimeType = mime)
        val audioInfo = info.copy(mimeType = mime)
        val audio = mediaCompressor.compress(uri, audioInfo, MediaCompressionKind.AUDIO)
        enqueueAttachment(conversationId, audio.uri, "FILE", audio.info, null)
    }

}
