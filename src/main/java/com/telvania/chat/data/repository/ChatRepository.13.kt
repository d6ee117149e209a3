package com.telvania.chat.data.repository

import android.net.Uri
import com.google.gson.Gson
import com.telvania.chat.data.api.AnnouncementRequest
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.AutoDeleteRequest
import com.telvania.chat.data.api.ClientConfigManager
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.CreateRedPacketRequest
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.RedPacketClaimResult
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.data.api.UpdateGroupTitleRequest
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.toEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val attachmentReader: AttachmentReader,
    private val clientConfig: ClientConfigManager,
    private val gson: Gson,
) : RealtimeListener {

    companion object

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _redPacketEvents = MutableSharedFlow<RedPacket>(extraBufferCapacity = 8)

    suspend fun createRedPacket(
        conversationId: String,
        request: CreateRedPacketRequest,
    ): RedPacketDetails {
        // All three checks run before any network call and throw IllegalArgumentException.
        require(clientConfig.isEnabled("redPackets.create")) { "当前已暂停发送红包" }
        require(request.type in setOf("DIRECT", "NORMAL", "LUCKY")) { "不支持的红包类型" }
        requireSendAllowed(conversationId, "RED_PACKET")
        val details = api.createRedPacket(conversationId, request)
        // A blank messageId skips the local update. The sync below still refreshes the
        // conversation.
        if (details.redPacket.messageId.isNotBlank()) {
            dao.updateRedPacket(details.redPacket.messageId, gson.toJson(details.redPacket))
        }
        syncConversation(conversationId)
        refreshConversations()
        return details
    }

    suspend fun redPacket(id: String): RedPacketDetails = api.redPacket(id)

    suspend fun claimRedPacket(id: String): RedPacketClaimResult {
        val result = api.claimRedPacket(id)
        dao.updateRedPacket(result.redPacket.messageId, gson.toJson(result.redPacket))
        // tryEmit never suspends. With the extra buffer of 8 full, the event is dropped, though
        // the local row is already updated.
        _redPacketEvents.tryEmit(result.redPacket)
        return result
    }

    suspend fun updateGroupTitle(id: String, title: String): Conversation {
        val normalized = title.trim()
        // A whitespace-only title is rejected. An announcement, by contrast, may trim to empty.
        require(normalized.isNotEmpty()) { "群名不能为空" }
        return api.updateGroupTitle(id, UpdateGroupTitleRequest(normalized))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    suspend fun updateAnnouncement(id: String, text: String): Conversation {
        return api.updateAnnouncement(id, AnnouncementRequest(text.trim()))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    suspend fun updateAutoDelete(
        id: String,
        mode: String,
        seconds: Long?,
    ): Conversation {
        return api.updateAutoDelete(id, AutoDeleteRequest(mode, seconds))
            .also { dao.putConversations(listOf(it.toEntity())) }
    }

    /**
     * This runs the same checks as an upload, which throw on failure, and discards the bytes.
     */
    suspend fun validateGroupAvatar(uri: Uri) {
        withContext(Dispatchers.IO) { readGroupAvatar(uri) }
    }

    suspend fun updateGroupAvatar(id: String, uri: Uri): Conversation {
        return withContext(Dispatchers.IO) {
            val (info, bytes) = readGroupAvatar(uri)
            // readGroupAvatar allows only JPEG, PNG or WebP, so the fallback here is always
            // image/jpeg.
            val extension = when (info.mimeType) {
                "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg"
            }
            val part = MultipartBody.Part.createFormData(
                "file", "group-avatar.$extension",
                bytes.toRequestBody(info.mimeType.toMediaType()),
            )
            api.uploadGroupAvatar(id, part)
                .also { dao.putConversations(listOf(it.toEntity())) }
        }
    }

    private fun readGroupAvatar(uri: Uri): Pair<AttachmentInfo, ByteArray> {
        val info = attachmentReader.read(uri)
        // The MIME type is checked before the bytes are read, so an unsupported file fails without
        // loading its content.
        require(info.mimeType in setOf("image/jpeg", "image/png", "image/webp")) {
            "群头像仅支持 JPEG、PNG 或 WebP"
        }
        val bytes = readBytes(uri)
        // The limit is 1 to 2,097,152 bytes (2 × 1024 × 1024), so an empty file is rejected along
        // with anything over 2 MiB.
        require(bytes.size in 1..(2 * 1024 * 1024)) { "群头像不能超过 2 MB" }
        return info to bytes
    }

}
