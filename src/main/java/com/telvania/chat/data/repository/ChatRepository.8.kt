package com.telvania.chat.data.repository

import androidx.room.withTransaction
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.CreateGroupRequest
import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.ReadRequest
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.UserIdRequest
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.toEntity
import javax.inject.Inject
import javax.inject.Singleton

// Operations on conversations, groups, contacts and friend requests, which call the API
// and store results in the local database.
@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val database: AppDatabase,
    private val dao: ChatDao
) : RealtimeListener {
    /**
     * Volatile because it may be read and cleared from different threads.
     */
    @Volatile private var activeConversation: String? = null

    suspend fun deleteConversation(id: String) {
        api.deleteConversation(id)
        // Local deletion runs only after the API call returns; if the call throws, the local copy
        // is kept.
        database.withTransaction { dao.deleteConversationLocally(id) }
        if (activeConversation == id) activeConversation = null
    }

    private suspend fun persistConversation(conversation: Conversation) {
        // A conversation carrying deletedAt is removed locally instead of being stored.
        if (conversation.deletedAt != null) dao.deleteConversationLocally(conversation.id)
        else dao.putConversations(listOf(conversation.toEntity()))
    }

    suspend fun markRead(conversationId: String, lastReadSeq: Long) {
        // A non-positive sequence returns without touching local or server state.
        if (lastReadSeq <= 0) return
        // The unread count is cleared locally before the API call, so if markRead fails the local
        // count stays cleared.
        dao.clearUnread(conversationId)
        api.markRead(conversationId, ReadRequest(lastReadSeq))
    }

    suspend fun searchExact(query: String): List<PublicUser> {
        // Server results are narrowed to exact matches on id or publicId, or on username ignoring
        // case.
        val q = query.trim(); return api.searchUsers(q).items.filter { it.id == q || it.publicId == q || it.username.equals(q, ignoreCase = true) }
    }
    suspend fun contacts(): List<Contact> = api.contacts().items
    suspend fun friendRequests(direction: String): List<FriendRequest> = api.friendRequests(direction).items
    suspend fun sendFriendRequest(userId: String): FriendRequest = api.sendFriendRequest(UserIdRequest(userId))
    suspend fun acceptFriendRequest(id: String): FriendRequest = api.acceptFriendRequest(id)
    suspend fun declineFriendRequest(id: String): FriendRequest = api.declineFriendRequest(id)
    suspend fun deleteContact(userId: String) { api.deleteContact(userId) }

    /**
     * Each returned conversation is stored locally before being handed back.
     */
    suspend fun createDirect(userId: String): Conversation = api.createDirect(UserIdRequest(userId)).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun createGroup(title: String, memberIds: List<String>): Conversation = api.createGroup(CreateGroupRequest(title.trim(), memberIds)).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun group(id: String): Conversation = api.conversation(id).also { dao.putConversations(listOf(it.toEntity())) }
    suspend fun groupPolicy(id: String): GroupPolicy = api.groupPolicy(id).also { applyGroupPolicy(id, it) }

}
