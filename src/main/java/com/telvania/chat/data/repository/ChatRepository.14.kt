package com.telvania.chat.data.repository

import com.google.gson.Gson
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.MemberRoleRequest
import com.telvania.chat.data.api.MuteMemberRequest
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.local.toReference
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// Group membership, group lifecycle and text-message sending. persistConversation,
// requireSendAllowed, requireMentionAllAllowed and scheduleOutbox are declared with the
// rest of this class.
@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val store: TokenStore,
    private val gson: Gson,
) : RealtimeListener {
    @Volatile
    private var activeConversation: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _typingResets = MutableSharedFlow<Unit>()

    suspend fun updateMemberRole(id: String, userId: String, role: String): Conversation {
        val conversation = api.updateMemberRole(id, userId, MemberRoleRequest(role))
        dao.putConversations(listOf(conversation.toEntity()))
        return conversation
    }

    suspend fun muteMember(id: String, userId: String, mutedUntil: String?): Conversation {
        val conversation = api.muteMember(id, userId, MuteMemberRequest(mutedUntil = mutedUntil))
        dao.putConversations(listOf(conversation.toEntity()))
        return conversation
    }

    suspend fun removeMember(id: String, userId: String) {
        api.removeMember(id, userId)
        // removeMember returns no conversation, so the updated one is fetched again before
        // caching.
        val conversation = api.conversation(id)
        dao.putConversations(listOf(conversation.toEntity()))
    }

    suspend fun transferGroup(id: String, userId: String): Conversation {
        val conversation = api.transferGroup(id, UserIdRequest(userId))
        persistConversation(conversation)
        return conversation
    }

    suspend fun dissolveGroup(id: String): Conversation {
        val conversation = api.dissolveGroup(id)
        persistConversation(conversation)
        return conversation
    }

    suspend fun leaveGroup(id: String) {
        api.leaveGroup(id)
        // The conversation is deleted locally and the active one is cleared if it was the one
        // left.
        dao.deleteConversationLocally(id)
        if (activeConversation == id) activeConversation = null
        _typingResets.tryEmit(Unit)
    }

    suspend fun sendText(
        conversationId: String,
        text: String,
        replyTo: MessageEntity? = null,
        mentionUserIds: List<String> = emptyList(),
        mentionAll: Boolean = false,
    ) {
        // Text is trimmed before the empty check, so whitespace-only input is rejected before any
        // permission check runs.
        val body = text.trim()
        require(body.isNotEmpty()) { "请输入消息内容" }
        requireSendAllowed(conversationId, "TEXT", body)
        if (mentionAll) requireMentionAllAllowed(conversationId, body)
        val user = store.currentUser() ?: throw IllegalArgumentException("登录状态已失效")
        val clientId = UUID.randomUUID().toString()
        // serverId stays 0 and localId carries the "local_" prefix until the server assigns an id.
        val localId = "local_$clientId"
        val now = Instant.now().toString()
        // "*" is dropped from the explicit ids and added back only when mentionAll is set, so it
        // appears at most once. For example, ["a","*"] without mentionAll stores ["a"].
        val entity = MessageEntity(
            localId = localId,
            conversationId = conversationId,
            serverId = 0L,
            clientId = clientId,
            senderId = user.id,
            senderName = user.username,
            senderDisplayName = user.displayName,
            type = "TEXT",
            content = body,
            replyToServerId = replyTo?.id,
            replyToJson = replyTo?.toReference()?.let(gson::toJson),
            mentionUserIdsJson = gson.toJson(mentionUserIds.filterNot { it == "*" } + if (mentionAll) listOf("*") else emptyList()),
            senderVerificationType = user.verificationType,
            senderVerifiedEnterpriseName = user.verifiedEnterpriseName,
            clientCreatedAt = now,
            sendState = "QUEUED",
        )
        dao.putMessageRaw(entity)
        scheduleOutbox()
        // The row is written as QUEUED before the send starts, and the send looks it up by
        // clientId alone, so this launch must come after the insert. The SupervisorJob keeps one
        // failed send from cancelling later ones.
        scope.launch {
            sendTextAfterPersist(clientId = clientId)
        }
    }

}
