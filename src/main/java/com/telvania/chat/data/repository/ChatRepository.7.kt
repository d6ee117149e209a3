package com.telvania.chat.data.repository

import androidx.room.withTransaction
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.ClearConversationRequest
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationPreferencesRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.ReadEvent
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.local.toEntity
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val database: AppDatabase,
    internal val dao: ChatDao
) : RealtimeListener {
    companion object

    /** 把成员已读位置写入本地会话，并按需刷新自己发出消息的回执状态。 */
    internal suspend fun applyReadReceipt(read: ReadEvent, meId: String?) {
        if (read.conversationId.isBlank() || read.userId.isBlank()) return
        // Events for conversations not stored locally are dropped.
        val old = dao.conversationNow(read.conversationId) ?: return
        val conversation = old.toApi()
        val members = conversation.members.map { member ->
            if (member.user.id == read.userId) member.copy(lastReadSeq = read.lastReadSeq) else member
        }
        dao.putConversations(listOf(conversation.copy(members = members).toEntity()))
        // 当前用户自己已读不能更新本地自己发送消息，否则自己的已读会把“送达”误显示成“已读”。
        // 他人已读也只影响自己发出的消息。
        val observer = meId ?: return
        if (read.userId == observer || !canViewReadReceipts(conversation, observer)) return
        dao.ownMessages(read.conversationId, observer)
            .map { message ->
                if (conversation.type == "DIRECT") {
                    val status = when {
                        // A message counts as read only with a positive seq at or below the
                        // reader's lastReadSeq; with lastReadSeq 10, seq 7 becomes READ and seq 12
                        // keeps its status, or falls back to deliveredAt when it has none.
                        message.seq > 0 && message.seq <= read.lastReadSeq ->
                            "READ"
                        else -> message.deliveryStatus
                            ?: if (message.deliveredAt == null) "NOT_DELIVERED"
                            else "DELIVERED"
                    }
                    message.copy(deliveryStatus = status)
                } else {
                    // The count is rebuilt from every member each time, so repeated events for the
                    // same reader never add up; members must have joined no later than the
                    // message, and the observer is excluded.
                    message.copy(readCount = members.count {
                        it.user.id != observer && it.lastReadSeq >= message.seq &&
                            message.seq > 0 &&
                            joinedBeforeMessage(it.joinedAt, message.createdAt)
                    })
                }
            }
            .forEach { dao.putMessageRaw(it) }
    }

    /** 本地已读计数需排除消息创建后才加入的成员，避免旧消息回执数超过实际可见人数。 */
    private fun joinedBeforeMessage(joinedAt: String, createdAt: String): Boolean {
        if (joinedAt.isBlank() || createdAt.isBlank()) return true
        // Blank or unparseable timestamps count as joined before, so such members are still
        // counted.
        return runCatching { !Instant.parse(joinedAt).isAfter(Instant.parse(createdAt)) }.getOrDefault(true)
    }

    /** 实时事件后重新拉取会话，并在事务中写回本地。 */
    private suspend fun refreshConversationAfterEvent(conversationId: String, expectedGeneration: Long) {
        if (!isCurrent(expectedGeneration)) return
        val conversation = try {
            api.conversation(conversationId)
        } catch (error: CancellationException) {
            // 取消必须正常传播，不能把它误当作刷新失败吞掉。
            throw error
        } catch (_: Exception) {
            // 单次刷新失败直接忽略。
            return
        }
        database.withTransaction {
            refreshConversationAfterEventTransaction(this@ChatRepository, expectedGeneration, conversation)
        }
    }

    /** 会话列表中最后一条消息的摘要文本。 */
    internal fun previewText(message: Message): String = when {
        // Revocation outranks moderation, and both outrank the message type.
        message.revokedAt != null -> "[消息已撤回]"
        message.moderatedAt != null -> "[内容已被审核隐藏]"
        message.type == "VOICE" -> "[语音]"
        message.type == "VIDEO" -> "[视频]"
        message.type == "CONTACT" -> "[联系人名片]"
        message.type == "LINK" -> "[链接] ${message.linkCard?.title.orEmpty()}"
        message.type == "RED_PACKET" -> "[红包]"
        else -> message.text
    }

    suspend fun updateConversationPreferences(
        id: String,
        request: ConversationPreferencesRequest
    ): Conversation {
        // Rejects a request that changes nothing before any network call.
        require(request.pinned != null || request.doNotDisturb != null ||
            request.hidden != null || request.archived != null) {
            "至少需要修改一项会话偏好"
        }
        val conversation = api.updateConversationPreferences(id, request)
        persistConversation(conversation); return conversation
    }

    suspend fun clearConversation(id: String, scope: String = "FOR_ME"): Conversation {
        requirePolicy(id, "群主已禁止普通成员清空聊天记录") { it.clearHistoryEnabled }
        // The local copy and the returned value both have no last message and zero unread.
        val conversation = api.clearConversation(id, ClearConversationRequest(scope))
            .copy(lastMessage = null, unreadCount = 0)
        database.withTransaction {
            clearConversationTransaction(this@ChatRepository, id, conversation)
        }
        return conversation
    }
}
