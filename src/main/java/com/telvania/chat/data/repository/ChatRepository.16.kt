package com.telvania.chat.data.repository

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.ReliabilityDiagnostics
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.data.sync.OutboxWorker
import com.telvania.chat.media.RecordingRules
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class ChatRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: ChatDao,
    private val store: TokenStore,
    private val workManager: WorkManager,
    private val clientConfig: ClientConfigManager,
    private val scope: CoroutineScope,
    private val mediaCompressor: MediaAttachmentCompressor
) : RealtimeListener {
    suspend fun sendVoice(conversationId: String, source: File, durationMs: Long) = withContext(Dispatchers.IO) {
        // All checks run before any file is written, so a rejected send creates no copy.
        require(clientConfig.isEnabled("attachments.upload")) { "当前已暂停上传附件" }
        require(RecordingRules.canSend(durationMs)) { "录音时长需为 1–60 秒" }
        requireSendAllowed(conversationId, "VOICE", mimeType = "audio/mp4")
        val id = UUID.randomUUID().toString(); val dir = File(context.filesDir, "voice-outbox").apply { mkdirs() }
        val file = File(dir, "$id.m4a"); val inputUri = Uri.fromFile(file)
        val prepared = try {
            source.inputStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
            val sourceInfo = AttachmentInfo("voice-$id.m4a", "audio/mp4", file.length())
            mediaCompressor.compress(inputUri, sourceInfo, MediaCompressionKind.VOICE)
        } catch (exception: Exception) {
            // Remove the partial or uncompressed copy so a failed copy or compression leaves
            // nothing in voice-outbox, then rethrow to the caller.
            file.delete(); throw exception
        }
        // The compressor wrote a new file, so the uncompressed copy is no longer needed
        if (prepared.uri != inputUri) file.delete()
        // Reusing id keeps the message's client id equal to the outbox file name, so "abc" gives
        // "abc.m4a" and local id "local_abc".
        enqueueAttachment(conversationId, prepared.uri, "VOICE", prepared.info, durationMs, id)
    }

    private suspend fun enqueueAttachment(conversationId: String, uri: Uri, type: String, info: AttachmentInfo, durationMs: Long?, existingId: String? = null) {
        val current = store.currentUser() ?: throw IllegalArgumentException("登录状态已失效")
        val client = existingId ?: UUID.randomUUID().toString()
        val localId = "local_$client"
        // The row is saved as QUEUED with the file's uri before any upload, so the queued send is
        // kept in the local store.
        dao.putMessageRaw(MessageEntity(localId, conversationId, 0, client, current.id, current.username, current.displayName, type, null, localId, info.name, info.mimeType, info.size, null, null, durationMs, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, Instant.now().toString(), null, "QUEUED", uri.toString(), verificationType = current.verificationType, verifiedEnterpriseName = current.verifiedEnterpriseName))
        scheduleOutbox()
        // The worker runs only once a network is connected, while this launch attempts the upload
        // right away.
        scope.launch { launchAttachmentUpload(client) }
    }

    fun retry(clientMsgId: String) { scheduleOutbox(); scope.launch { deliver(clientMsgId) } }

    private fun scheduleOutbox() {
        val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // KEEP drops this request when an outbox run is already queued or running.
        workManager.enqueueUniqueWork("message-outbox", ExistingWorkPolicy.KEEP, request)
    }

    // Returns true when at least one delivery failed with a network error
    suspend fun drainOutbox(): Boolean {
        var hasRetry = false
        // Only rows whose status allows a claim are delivered; any other failure outcome does not
        // request a retry.
        dao.pendingOutbox().filter { MessageRules.isClaimAllowed(it.status) }.forEach { if (deliver(it.clientMsgId) == SendOutcome.NETWORK_ERROR) hasRetry = true }
        // Counts are re-read after delivery, so they report what is still pending.
        ReliabilityDiagnostics.record("outbox_drain", outboxDepth = dao.pendingOutbox().size, pendingAckCount = dao.pendingDeliveryAcks().size)
        return hasRetry
    }
}
