package com.telvania.chat.data.repository

import com.google.gson.Gson
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.api.UpdateGroupPolicyRequest
import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.sync.MessageRules
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val store: TokenStore,
    private val gson: Gson
) : RealtimeListener {

    suspend fun updateGroupPolicy(id: String, request: UpdateGroupPolicyRequest): GroupPolicy {
        // Only fields present in the request are validated; null means the field is not being
        // changed.
        require(request.deliveryMode == null || request.deliveryMode in setOf("RELIABLE", "MEGA")) { "不支持的群消息模式" }
        require(request.slowModeSeconds == null || request.slowModeSeconds in 0L..86_400L) { "慢速模式须为 0–86400 秒" }
        require(request.capacity == null || request.capacity in 1L..1_000_000L) { "群容量须为 1–1000000" }
        require(
            request.sampleRate == null ||
                (request.sampleRate.isFinite() && request.sampleRate in 0.0..1.0)
        ) { "采样率须为 0–1" }

        val updated = api.updateGroupPolicy(id, request)
        // The server's returned policy is written locally, not the request, and only after the
        // call succeeds.
        applyGroupPolicy(id, updated)
        return updated
    }
    private suspend fun applyGroupPolicy(id: String, updated: GroupPolicy) {
        dao.updateGroupPolicy(
            id,
            updated.deliveryMode,
            updated.slowModeSeconds,
            updated.slowModeExemptAdmins,
            updated.capacity,
            updated.antiAbuseEnabled,
            updated.sampleVersion,
            updated.sampleRate,
            gson.toJson(updated)
        )
        // Keeps the stored sync sequence numbers, using 0 when no row exists yet. Only the sample
        // version is replaced.
        val existing = dao.megaSyncStateNow(id)
        dao.updateMegaSyncState(
            id,
            existing?.syncedSeq ?: 0L,
            existing?.observedLatestSeq ?: 0L,
            updated.sampleVersion
        )
    }
    // Owners and admins are exempt; other members must pass the policy check.
    private suspend fun requirePolicy(conversationId: String, message: String, allowed: (GroupPolicy) -> Boolean) {
        // When the conversation is not cached locally, no policy check is applied.
        val conversation = dao.conversationNow(conversationId)?.toApi() ?: return
        if (conversation.type != "GROUP") return
        val currentUserId = store.currentUser()?.id
        // A missing current user or non-member gets a null role and is treated as an ordinary
        // member.
        val role = conversation.members.firstOrNull { it.user.id == currentUserId }?.role
        val manager = role == "OWNER" || role == "ADMIN"
        // Fails with IllegalArgumentException carrying the given message.
        require(manager || allowed(conversation.toGroupPolicy())) { message }
    }

    private suspend fun requireSendAllowed(conversationId: String, type: String, text: String? = null, attachmentMimeType: String? = null) {
        // Mute is checked first, so muted members see the mute message before any type-specific
        // one.
        requirePolicy(conversationId, "群主已开启全员禁言，普通成员暂时不能发送消息") { !it.allMuted }
        when (type) {
            "IMAGE" -> requirePolicy(conversationId, "群主已禁止普通成员发送照片") { it.photoMessagesEnabled }
            "VIDEO" -> requirePolicy(conversationId, "群主已禁止普通成员发送视频消息") { it.videoMessagesEnabled }
            "VOICE" -> requirePolicy(conversationId, "群主已禁止普通成员发送语音消息") { it.voiceMessagesEnabled }
            "FILE" -> if (attachmentMimeType?.startsWith("video/", ignoreCase = true) == true) {
                requirePolicy(conversationId, "群主已禁止普通成员发送视频文件") { it.videoFileMessagesEnabled }
            } else {
                requirePolicy(conversationId, "群主已禁止普通成员发送文件") { it.fileMessagesEnabled }
            }
            "CONTACT" -> requirePolicy(conversationId, "群主已禁止普通成员发送个人名片") { it.contactCardsEnabled }
            "LINK" -> requirePolicy(conversationId, "群主已禁止普通成员发送链接") { it.linkMessagesEnabled }
        }
        // Plain text containing an http URL is held to the same link rule as LINK messages.
        if (type == "TEXT" && text != null && MessageRules.containsHttpUrl(text)) {
            requirePolicy(conversationId, "群主已禁止普通成员发送链接") { it.linkMessagesEnabled }
        }
    }

}
