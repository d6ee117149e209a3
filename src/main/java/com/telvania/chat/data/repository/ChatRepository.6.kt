package com.telvania.chat.data.repository

import com.google.gson.Gson
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.WsEnvelope
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.toApi
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
    private val dao: ChatDao,
    private val gson: Gson
) : RealtimeListener {
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val eventMutex = Mutex()
    private val realtimeGeneration = AtomicLong(0L)
    override fun onEvent(event: WsEnvelope) {
        // The generation is read before launching, so an event queued before the generation
        // changes is judged by its value at arrival, not at processing.
        val generation = realtimeGeneration.get()
        scope.launch {
            // Processing is serialized so concurrent events cannot interleave their
            // read-modify-write of conversation member snapshots.
            eventMutex.withLock {
                if (isCurrent(generation)) processEnvelope(event, generation)
            }
        }
    }

    @Throws(IOException::class)
    private fun numericEventCursor(value: String): BigInteger {
        // BigInteger accepts cursors beyond the Long range. Only values above zero pass: "42"
        // gives 42, while "0", "-3" or "abc" throw IOException.
        return (value.toBigIntegerOrNull()
            ?.takeIf { it > BigInteger.ZERO }
            ?: throw IOException("事件游标不是正整数"))
    }

    private suspend fun updateStoredUser(user: PublicUser) {
        if (user.id.isBlank()) return
        dao.updateSender(
            senderId = user.id,
            username = user.username,
            displayName = user.displayName,
            verificationType = user.verificationType,
            verifiedEnterpriseName = user.verifiedEnterpriseName
        )
        // 同步替换各会话成员快照中该用户的资料。
        val updatedConversations = dao.conversationsNow().mapNotNull { entity ->
            val members = entity.toApi().members
            // Conversations without this user are dropped, so only changed rows are written back.
            if (members.none { it.user.id == user.id }) return@mapNotNull null
            entity.copy(
                membersJson = gson.toJson(
                    members.map { member ->
                        if (member.user.id == user.id) member.copy(user = user) else member
                    }
                )
            )
        }
        if (updatedConversations.isNotEmpty()) dao.putConversations(updatedConversations)
    }

    private suspend fun updateStoredPresence(presence: PresenceChangedPayload) {
        if (presence.userId.isBlank()) return
        // 更新包含该用户的会话成员快照中的在线状态与最后在线时间。
        val updatedConversations = dao.conversationsNow().mapNotNull { entity ->
            val members = entity.toApi().members
            if (members.none { it.user.id == presence.userId }) return@mapNotNull null
            entity.copy(
                membersJson = gson.toJson(
                    members.map { member ->
                        if (member.user.id == presence.userId) {
                            // Only presence fields are replaced, and the stored profile is kept.
                            member.copy(
                                user = member.user.copy(lastSeenAt = presence.lastSeenAt, online = presence.online)
                            )
                        } else member
                    }
                )
            )
        }
        if (updatedConversations.isNotEmpty()) dao.putConversations(updatedConversations)
    }
}
