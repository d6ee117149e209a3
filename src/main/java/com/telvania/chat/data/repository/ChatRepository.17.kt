package com.telvania.chat.data.repository

import android.net.Uri
import androidx.room.withTransaction
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.SendMessageRequest
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.toApi
import com.telvania.chat.media.AudioRules
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

@Singleton
class ChatRepository(
    private val api: ApiService,
    private val database: AppDatabase,
    internal val dao: ChatDao
) : RealtimeListener {

    private val _slowModeEvents = MutableSharedFlow<SlowModeEvent>()
    private val realtimeGeneration = AtomicLong()

    companion object

    /**
     * Only the caller whose claim updates a row does the work; a zero count means the row is gone
     * or already claimed, so nothing is sent and SENT is returned.
     */
    internal suspend fun deliver(clientMsgId: String): SendOutcome {
        // Captured before any suspension and compared after each network step; once the generation
        // moves on, local results are dropped and SENT is returned.
        val generation = realtimeGeneration.get()
        if (dao.claimOutbox(clientMsgId) == 0) return SendOutcome.SENT
        try {
            var row = dao.outboxByClientId(clientMsgId) ?: return SendOutcome.SENT
            if (!isCurrent(generation)) return SendOutcome.SENT

            requireSendAllowed(row.conversationId, row.type, row.text, row.mimeType)
            if (row.toApi().mentionAll) requireMentionAllAllowed(row.conversationId, row.text.orEmpty())

            // ① 有本地 URI 且未上传 → 先上传，服务端返回持久附件 id。
            if (row.localUri != null && row.attachmentId?.startsWith("local_") == true) {
                val uri = Uri.parse(row.localUri)
                // Voice is always sent as audio/mp4, and stored name and type are reused where
                // possible; otherwise they are read from the URI.
                val info = when {
                    row.type == "VOICE" ->
                        AttachmentInfo(row.fileName ?: "voice.m4a", "audio/mp4", row.size)
                    row.fileName != null && row.mimeType != null && uri.scheme == "file" ->
                        AttachmentInfo(row.fileName, row.mimeType, row.size)
                    row.type == "FILE" && row.fileName != null && row.mimeType != null &&
                        AudioRules.isSupported(row.mimeType, row.fileName) ->
                        AttachmentInfo(row.fileName, row.mimeType, row.size)
                    else -> readAttachment(uri)
                }
                // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, checked before the whole file
                // is read into memory.
                require(info.size <= 10 * 1024 * 1024L) { "文件过大，单次最多 10 MB" }
                val bytes = readBytes(uri)
                val part = MultipartBody.Part.createFormData(
                    "file", info.name, bytes.toRequestBody(info.mimeType.toMediaType())
                )
                val uploaded = api.upload(part)
                database.withTransaction { recordAttachment(generation, clientMsgId, uploaded) }
                if (!isCurrent(generation)) return SendOutcome.SENT
                row = row.copy(
                    attachmentId = uploaded.id,
                    size = uploaded.size,
                    downloadUrl = uploaded.downloadUrl
                )
            }

            // ② 发送消息
            val sent = api.sendMessage(
                row.conversationId,
                SendMessageRequest(
                    clientMsgId = clientMsgId,
                    type = row.type,
                    text = if (row.type == "TEXT") row.text else null,
                    attachmentId = if (row.type != "TEXT") row.attachmentId else null,
                    replyToId = row.replyToId,
                    mentionUserIds = row.toApi().mentionUserIds.takeIf { it.isNotEmpty() },
                    mentionAll = row.toApi().mentionAll.takeIf { it }
                )
            )
            database.withTransaction { recordMessage(generation, sent) }
            if (isCurrent(generation)) cleanupPreparedAttachment(row)
            emitLocalSlowMode(sent.conversationId)
            return SendOutcome.SENT
        } catch (e: CancellationException) {
            // Runs under NonCancellable so the row is still marked after cancellation; the
            // exception is rethrown so cancellation keeps propagating.
            withContext(NonCancellable) { markCancelled(clientMsgId) }
            throw e
        } catch (e: IOException) {
            dao.failOutbox(clientMsgId)
            return SendOutcome.NETWORK_ERROR
        } catch (e: Exception) {
            // A 429 re-reads the row for its conversation and emits a slow-mode event only when
            // both the next time and the conversation id are non-blank.
            if (e is HttpException && e.code() == 429) {
                val nextAt = slowModeNextMessageAt(e)
                val convId = dao.outboxByClientId(clientMsgId)?.conversationId
                if (!nextAt.isNullOrBlank() && !convId.isNullOrBlank()) {
                    _slowModeEvents.tryEmit(SlowModeEvent(convId, nextAt))
                }
            }
            dao.failOutbox(clientMsgId)
            return SendOutcome.FAILED
        }
    }

}
