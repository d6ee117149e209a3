package com.telvania.chat.data.repository

import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.EditMessageRequest
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.GroupInviteLink
import com.telvania.chat.data.api.GroupInvitePreview
import com.telvania.chat.data.api.GroupJoinApplyResponse
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.HandleAbuseCaseRequest
import com.telvania.chat.data.api.HandleReportRequest
import com.telvania.chat.data.api.HotspotListResponse
import com.telvania.chat.data.api.InviteMembersRequest
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.RealtimeListener
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.sync.MentionRules
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val store: TokenStore
) : RealtimeListener {
    suspend fun hotspots(id: String): HotspotListResponse = api.hotspots(id)

    suspend fun groupReports(id: String): List<ConversationReport> = api.groupReports(id).items

    suspend fun groupAbuseCases(id: String): List<AbuseCase> = api.groupAbuseCases(id).items

    suspend fun handleGroupReport(reportId: String, status: String): ConversationReport {
        // Any other status throws IllegalArgumentException before the network call.
        require(status in setOf("RESOLVED", "REJECTED")) { "不支持的举报处理状态" }
        return api.handleGroupReport(reportId, HandleReportRequest(status, "群管理员复核"))
    }

    suspend fun handleGroupAbuseCase(caseId: String, status: String): AbuseCase {
        // Any other status throws IllegalArgumentException before the network call.
        require(status in setOf("CONFIRMED", "FALSE_POSITIVE", "RESOLVED")) { "不支持的案件处理状态" }
        return api.handleGroupAbuseCase(caseId, HandleAbuseCaseRequest(status, "群管理员复核"))
    }

    suspend fun invite(groupId: String, userIds: List<String>) {
        // The invite is sent only if the group's memberInviteEnabled policy holds.
        requirePolicy(groupId, "群主已关闭普通成员邀请权限") { it.memberInviteEnabled }
        api.inviteMembers(groupId, InviteMembersRequest(userIds))
    }

    suspend fun invitations(): List<GroupInvitation> = api.invitations().items

    suspend fun acceptInvitation(id: String) {
        api.acceptInvitation(id)
    }

    suspend fun declineInvitation(id: String) {
        api.declineInvitation(id)
    }

    suspend fun ensureGroupInviteLink(groupId: String): GroupInviteLink = api.ensureGroupInviteLink(groupId)

    suspend fun rotateGroupInviteLink(groupId: String): GroupInviteLink = api.rotateGroupInviteLink(groupId)

    suspend fun revokeGroupInviteLink(groupId: String) {
        api.revokeGroupInviteLink(groupId)
    }

    suspend fun previewGroupInvite(token: String): GroupInvitePreview = api.previewGroupInvite(token)

    suspend fun applyGroupInvite(token: String): GroupJoinApplyResponse = api.applyGroupInvite(token)

    suspend fun groupJoinRequests(groupId: String): List<GroupJoinRequest> = api.groupJoinRequests(groupId).items

    suspend fun respondToGroupJoinRequest(groupId: String, requestId: String, approve: Boolean): GroupJoinRequest =
        if (approve) api.approveGroupJoinRequest(groupId, requestId) else api.rejectGroupJoinRequest(groupId, requestId)

    suspend fun edit(message: MessageEntity, text: String): Message {
        // Only a live text message can be edited: a revoked or moderated one, or any non-TEXT
        // type, is refused before any request is made.
        require(message.revokedAt == null && message.moderatedAt == null && message.type == "TEXT") { "该消息不能编辑" }
        val trimmed = text.trim()
        require(trimmed.isNotEmpty()) { "请输入消息内容" }
        // The trimmed text, not the raw input, is what gets checked and sent, so surrounding
        // whitespace never reaches the server.
        requireSendAllowed(message.conversationId, "TEXT", trimmed)
        val edited = api.editMessage(message.conversationId, message.id, EditMessageRequest(trimmed))
        // The local row is updated only after the server accepts the edit; if the call throws, the
        // stored message stays as it was.
        saveUpdatedMessage(edited)
        return edited
    }

    // Only owners and admins of a group may mention everyone, and the text must contain the mention.
    private suspend fun requireMentionAllAllowed(conversationId: String, text: String) {
        val conversation = dao.conversationNow(conversationId)?.toApi()
        val me = store.currentUser()?.id
        val role = conversation?.members?.firstOrNull { it.user.id == me }?.role
        // A conversation missing from the local cache, or a caller not in its member list, gives a
        // null role, so this check fails.
        require(conversation?.type == "GROUP" && (role == "OWNER" || role == "ADMIN")) { "仅群主和管理员可提醒全体成员" }
        require(MentionRules.containsAll(text)) { "消息中未包含 @全体成员" }
    }

    /**
     * Outside groups receipts are always visible; in a group they must be enabled, and with
     * admins-only set the caller must be OWNER or ADMIN.
     */
    private fun canViewReadReceipts(conversation: Conversation, meId: String?): Boolean {
        if (conversation.type != "GROUP") return true
        if (!conversation.readReceiptsEnabled) return false
        if (!conversation.readReceiptsAdminsOnly) return true
        val role = conversation.members.firstOrNull { it.user.id == meId }?.role
        return role == "OWNER" || role == "ADMIN"
    }
}
