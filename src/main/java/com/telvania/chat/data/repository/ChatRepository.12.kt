package com.telvania.chat.data.repository

import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.api.MessageReader
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.SendMessageRequest
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.sync.MessageRules
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val store: TokenStore,
) : RealtimeListener {
    suspend fun sendContactCard(conversationId: String, userId: String): Message {
        if (userId.isBlank()) throw IllegalArgumentException("请选择联系人")
        requireSendAllowed(conversationId, "CONTACT")
        val response = api.sendMessage(
            conversationId,
            SendMessageRequest(clientMessageId = UUID.randomUUID().toString(), type = "CONTACT", contactUserId = userId),
        )
        dao.putRemoteMessage(response.toEntity())
        // Runs only after the send and the local write succeed; if either throws, slow mode is not
        // emitted.
        emitLocalSlowMode(conversationId)
        return response
    }

    suspend fun sendLinkCard(conversationId: String, url: String, title: String): Message {
        val normalizedUrl = MessageRules.normalizeHttpUrl(url)
        val trimmedTitle = title.trim()
        if (trimmedTitle.isEmpty()) throw IllegalArgumentException("请输入链接标题")
        // Counts UTF-16 chars of the trimmed title, so exactly 200 passes.
        if (trimmedTitle.length > 200) throw IllegalArgumentException("链接标题不能超过 200 字")
        requireSendAllowed(conversationId, "LINK")
        val response = api.sendMessage(
            conversationId,
            SendMessageRequest(clientMessageId = UUID.randomUUID().toString(), type = "LINK", linkUrl = normalizedUrl, linkTitle = trimmedTitle),
        )
        dao.putRemoteMessage(response.toEntity())
        emitLocalSlowMode(conversationId)
        return response
    }

    suspend fun messagePins(conversationId: String): List<MessagePin> = api.messagePins(conversationId).items

    suspend fun setMessagePinned(conversationId: String, messageId: String, pinned: Boolean) {
        if (messageId.startsWith("local_")) throw IllegalArgumentException("消息尚未发送成功")
        // The same id is matched as either the remote id or the client id.
        val local = dao.messageByRemoteOrClient(messageId, messageId)
        // A missing local row also fails this check, because null never equals the id, so only
        // cached messages in this conversation can be pinned or unpinned.
        if (local?.conversationId != conversationId) throw IllegalArgumentException("消息不存在")
        // Only pinning is blocked for revoked or moderated messages; unpinning them still goes
        // through.
        if (pinned && (local.revokedAt != null || local.moderatedAt != null)) {
            throw IllegalArgumentException("该消息不能置顶")
        }
        if (pinned) api.pinMessage(conversationId, messageId) else api.unpinMessage(conversationId, messageId)
    }

    suspend fun messageReaders(conversationId: String, messageId: String): List<MessageReader> {
        // The read-receipt permission is checked only when the conversation is cached locally.
        val conversation = dao.conversationNow(conversationId)?.toApi()
        if (conversation != null && !canViewReadReceipts(conversation, store.currentUser()?.id)) {
            throw IllegalArgumentException("当前群已关闭已读状态或仅管理员可查看")
        }
        return api.messageReaders(conversationId, messageId).items
    }

}
