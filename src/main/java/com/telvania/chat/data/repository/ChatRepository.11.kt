package com.telvania.chat.data.repository

import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.CreateConversationReportRequest
import com.telvania.chat.data.api.ForwardMessageRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.ReactionRequest
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.ReportMessageRequest
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.sync.MessageRules
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    val dao: ChatDao
) : RealtimeListener {
    suspend fun revoke(message: MessageEntity): Message {
        // Revoked, moderated and "local_"-prefixed messages are rejected before the policy lookup
        // or any network call.
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能撤回" }
        requirePolicy(message.conversationId, "群主已禁止普通成员撤回消息") { it.memberMessageDeleteEnabled }
        return api.revokeMessage(message.conversationId, message.id).also { saveUpdatedMessage(it) }
    }
    suspend fun report(message: MessageEntity, category: String, description: String) {
        require(category in REPORT_CATEGORIES) { "请选择有效的举报类型" }
        // Checks run on the trimmed text, so whitespace-only input fails and the 1000 limit counts
        // trimmed characters.
        val normalizedDescription = description.trim()
        require(normalizedDescription.isNotEmpty()) { "请填写举报说明" }
        require(normalizedDescription.length <= 1000) { "举报说明不能超过 1000 字" }
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能举报" }
        val conversation = dao.conversationNow(message.conversationId)
        // Only "GROUP" conversations use the conversation report endpoint; any other type, or a
        // conversation missing locally, is reported per message.
        if (conversation?.type == "GROUP") api.reportConversation(message.conversationId, CreateConversationReportRequest(message.id, category = category, description = normalizedDescription))
        else api.reportMessage(message.conversationId, message.id, ReportMessageRequest(category, normalizedDescription))
    }
    suspend fun react(message: MessageEntity, emoji: String, add: Boolean): Message {
        require(MessageRules.isReactionAllowed(emoji)) { "不支持该表情" }
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能回应" }
        return (if (add) api.addReaction(message.conversationId, message.id, ReactionRequest(emoji)) else api.removeReaction(message.conversationId, message.id, ReactionRequest(emoji))).also { saveUpdatedMessage(it) }
    }
    suspend fun forward(message: MessageEntity, targetIds: List<String>): List<Message> {
        require(message.revokedAt == null && message.moderatedAt == null && !message.id.startsWith("local_")) { "该消息不能转发" }
        require(targetIds.isNotEmpty()) { "请选择转发会话" }
        // Duplicate target ids are removed before sending, so each target gets one copy; every
        // returned message is stored locally.
        return api.forwardMessage(message.conversationId, message.id, ForwardMessageRequest(targetIds.distinct())).items.also { messages -> messages.forEach { dao.putRemoteMessage(it.toEntity()) } }
    }
    /**
     * The message write must succeed, while a conversation refresh failure is swallowed.
     */
    private suspend fun saveUpdatedMessage(message: Message) {
        dao.putRemoteMessage(message.toEntity())
        // Refreshing the conversation is best effort; failures are ignored.
        runCatching { dao.putConversations(listOf(api.conversation(message.conversationId).toEntity())) }
    }
}
