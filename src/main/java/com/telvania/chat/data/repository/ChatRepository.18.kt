package com.telvania.chat.data.repository

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    @ApplicationContext private val context: Context,
    private val store: TokenStore,
    private val gson: Gson,
    private val appPrefs: com.telvania.chat.data.updater.AppPrefs,
    private val repositoryScope: CoroutineScope
) : RealtimeListener {
    private val attachmentReader = AttachmentReader(context)
    /**
     * tryEmit never suspends. With no collector the event is lost, and with collectors it is
     * dropped once the 16 slots are full.
     */
    private val _slowModeEvents = MutableSharedFlow<SlowModeEvent>(extraBufferCapacity = 16)

    // Only files the app itself prepared in its outbox folders are deleted.
    private fun cleanupPreparedAttachment(message: MessageEntity) {
        val uri = message.localUri?.let(Uri::parse) ?: return
        if (uri.scheme != "file") return
        val path = uri.path ?: return
        val file = File(path)
        val parent = file.parentFile?.absolutePath
        val outbox = File(context.filesDir, "media-outbox").absolutePath
        val voiceOutbox = File(context.filesDir, "voice-outbox").absolutePath
        // Matches the exact parent folder, so files in nested subfolders are kept.
        if (parent == outbox || parent == voiceOutbox) {
            file.delete()
        }
    }

    private suspend fun emitLocalSlowMode(conversationId: String) {
        val conversation = dao.conversationNow(conversationId)?.toApi() ?: return
        if (conversation.type != "GROUP" || conversation.slowModeSeconds <= 0L) return
        val currentUser = store.currentUser() ?: return
        val currentRole = conversation.members.firstOrNull { it.user.id == currentUser.id }?.role
        // Owners and admins skip slow mode only when the conversation exempts admins.
        if (conversation.slowModeExemptAdmins && (currentRole == "OWNER" || currentRole == "ADMIN")) return
        // For example, 30 seconds gives an ISO-8601 instant 30 seconds from now, such as
        // "…T10:00:30Z".
        val nextMessageAt = Instant.now().plusSeconds(conversation.slowModeSeconds).toString()
        _slowModeEvents.tryEmit(SlowModeEvent(conversationId = conversationId, nextMessageAt = nextMessageAt))
    }

    private fun slowModeNextMessageAt(error: HttpException): String? {
        // Any failure reading or parsing the body yields null, meaning the error is not treated as
        // slow mode.
        val raw = runCatching { error.response()?.errorBody()?.string() }.getOrNull() ?: return null
        val envelope = runCatching { gson.fromJson(raw, SlowModeErrorEnvelope::class.java) }.getOrNull()
        val slowModeError = envelope?.error?.takeIf { it.code == "SLOW_MODE_ACTIVE" } ?: return null
        return slowModeError.details?.nextMessageAt?.takeIf { it.isNotBlank() }
    }

    suspend fun download(message: MessageEntity): File = withContext(Dispatchers.IO) {
        val path = message.attachmentUrl ?: throw IOException("文件已不存在")
        // Only the last path segment names the file, so URLs ending in the same segment share one
        // cached download.
        val file = File(context.filesDir, "downloads/${path.substringAfterLast('/')}")
        if (file.exists()) return@withContext file
        file.parentFile?.mkdirs()
        downloadTo(path, file)
        file
    }

    suspend fun voiceFile(message: MessageEntity): File = withContext(Dispatchers.IO) {
        val cached = File(context.cacheDir, "voice/${message.id}.m4a")
        if (cached.exists()) return@withContext cached
        cached.parentFile?.mkdirs()

        val copied = message.localUri?.let { local ->
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(local))?.use { input ->
                    cached.outputStream().use { output -> input.copyTo(output) }
                }
            }.isSuccess && cached.exists()
        } ?: false
        if (!copied) {
            val remotePath = message.attachmentUrl ?: throw IOException("语音文件已不存在")
            downloadTo(remotePath, cached)
        }
        cached
    }

    private fun readBytes(uri: Uri): ByteArray = attachmentReader.readBytes(uri)

    private fun readAttachment(uri: Uri): AttachmentInfo {
        return attachmentReader.read(uri)
    }

    private fun copyLocalTo(uri: Uri, target: File) {
        val temp = File(target.parentFile, "${target.name}.part")
        context.contentResolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IOException("无法读取本地音频")
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    private suspend fun downloadTo(url: String, target: File) {
        // Bytes go to a ".part" file first and are only then moved to the target, because callers
        // treat an existing target as a finished cache hit. If the rename fails, the data is
        // copied over and the temp file removed.
        val temp = File(target.parentFile, "${target.name}.part")
        api.download(url).byteStream().use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        }
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    companion object
}
