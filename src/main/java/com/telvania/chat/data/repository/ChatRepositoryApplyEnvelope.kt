package com.telvania.chat.data.repository

import com.google.gson.JsonElement
import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.AbuseCaseEvent
import com.telvania.chat.data.api.CallEvent
import com.telvania.chat.data.api.ConversationDeletedEvent
import com.telvania.chat.data.api.ConversationEvent
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.ConversationReportEvent
import com.telvania.chat.data.api.GroupHotspotsEvent
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupJoinRequestEvent
import com.telvania.chat.data.api.GroupMemberJoinedEvent
import com.telvania.chat.data.api.GroupPolicyEvent
import com.telvania.chat.data.api.InvitationEvent
import com.telvania.chat.data.api.MegaMessageSampleEvent
import com.telvania.chat.data.api.MegaSyncState
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageEvent
import com.telvania.chat.data.api.MomentChangedEvent
import com.telvania.chat.data.api.PrivacySettings
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.ReadEvent
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.RedPacketEvent
import com.telvania.chat.data.api.TypingEvent
import com.telvania.chat.data.api.User
import com.telvania.chat.data.api.UserEvent
import com.telvania.chat.data.api.WalletChangedEvent
import com.telvania.chat.data.api.WsEnvelope
import com.telvania.chat.data.local.EventReceiptEntity
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.local.toEntity
import com.telvania.chat.data.sync.MessageRules
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Applies a websocket envelope to local storage and fills the given result holders.
 * Returns false when the generation is stale or the event was already received.
 */
internal suspend fun ChatRepository.applyEnvelope(
    expectedGeneration: Long,
    envelope: WsEnvelope,
    data: JsonElement,
    inserted: Ref.BooleanRef,
    newMessage: Ref.ObjectRef<Message?>,
    hadGap: Ref.BooleanRef,
    missingConversation: Ref.ObjectRef<String?>,
    me: User?,
    shouldNotify: Ref.BooleanRef,
    updatedConversation: Ref.BooleanRef,
    pinConversationId: Ref.ObjectRef<String?>,
    hotspotConversationId: Ref.ObjectRef<String?>,
    reportEvent: Ref.ObjectRef<ConversationReport?>,
    abuseCaseEvent: Ref.ObjectRef<AbuseCase?>,
    typingEvent: Ref.ObjectRef<TypingEvent?>,
    redPacketEvent: Ref.ObjectRef<RedPacket?>,
    expiredConversation: Ref.ObjectRef<String?>,
    contactsChanged: Ref.BooleanRef,
    privacySettings: Ref.ObjectRef<PrivacySettings?>,
    refreshAfterEvent: Ref.BooleanRef,
    invitation: Ref.ObjectRef<GroupInvitation?>,
    joinRequest: Ref.ObjectRef<GroupJoinRequest?>,
    memberJoined: Ref.ObjectRef<GroupMemberJoinedEvent?>,
    memberJoinedConversation: Ref.ObjectRef<String?>,
    momentEvent: Ref.ObjectRef<MomentChangedEvent?>,
    walletEvent: Ref.ObjectRef<WalletChangedEvent?>,
    bannedUser: Ref.ObjectRef<String?>,
    callEvent: Ref.ObjectRef<CallEvent?>,
    publishedNotification: Ref.ObjectRef<NotificationPublishedPayload?>,
    noticesChanged: Ref.BooleanRef,
    withdrawnNoticeId: Ref.ObjectRef<String?>,
    gapAfterSeq: Ref.ObjectRef<Long?>,
): Boolean {
    // A stale generation returns false before anything is written or any receipt is recorded.
    if (!isCurrent(expectedGeneration)) return false
    // The receipt is written before the event is applied, and a result of -1 means this eventId
    // was already recorded, so replays stop here. Envelopes without an eventId are never
    // deduplicated.
    envelope.eventId?.let { eventId ->
        val receiptInserted = dao.putEventReceipt(EventReceiptEntity(eventId, System.currentTimeMillis())) != -1L
        if (!receiptInserted) return false
    }
    when (envelope.type) {
        "message.new", "mega.message.sampled", "message.updated", "message.reaction" -> {
            val incoming = if (envelope.type == "mega.message.sampled") {
                gson.fromJson(data, MegaMessageSampleEvent::class.java).let { event ->
                    val fromPayload = event.conversationId.ifBlank { event.message.conversationId }
                    // A blank id or a message whose conversation differs from the payload's is
                    // skipped. It still returns true, so the receipt stays recorded.
                    if (fromPayload.isBlank() || event.message.id.isBlank() || event.message.conversationId != fromPayload) {
                        return true
                    }
                    val current = dao.conversationNow(fromPayload)
                    if (event.message.seq > (current?.localPrunedSeq ?: 0L)) {
                        inserted.element = dao.putRemoteMessage(event.message.toEntity(sampled = true))
                    }
                    // The sample state is updated even when the sampled message was pruned.
                    // Observed takes the larger value, e.g. observed 40 with message seq 42 stores
                    // 42.
                    dao.updateMegaSample(fromPayload, max(event.observedLatestSeq, event.message.seq), event.sampleVersion)
                    return true
                }
            } else {
                gson.fromJson(data, MessageEvent::class.java).message
            }
            val conversation = dao.conversationNow(incoming.conversationId)
            // Messages at or below the locally pruned seq were cleared on purpose and are dropped,
            // so they do not reappear. A seq of 0 or less is never treated as pruned, and without
            // a stored conversation the range 1..0 is empty.
            if (incoming.seq in 1L..(conversation?.localPrunedSeq ?: 0L)) return true
            val megaState = if (conversation?.deliveryMode == "MEGA") {
                dao.megaSyncStateNow(incoming.conversationId)
            } else {
                null
            }
            // The max stored seq is read before the insert, so the gap check compares against
            // earlier messages and not the one being added.
            val previousStoredMax = if (conversation?.deliveryMode != "MEGA") {
                dao.maxSeq(incoming.conversationId)
            } else {
                null
            }
            inserted.element = dao.putRemoteMessage(incoming.toEntity())
            // Edits, reactions and samples stop here, with no unread change, gap check or
            // notification.
            if (envelope.type != "message.new") {
                updatedConversation.element = true
                if (envelope.type == "message.updated") pinConversationId.element = incoming.conversationId
                return true
            }
            newMessage.element = incoming
            hadGap.element = if (conversation?.deliveryMode == "MEGA") {
                val synced = megaState?.syncedSeq ?: 0L
                dao.updateMegaObserved(incoming.conversationId, incoming.seq)
                // The MEGA sync point only advances on the exact next seq. With synced 10, seq 11
                // sets synced and observed to 11. Seq 13 only raises observed to 13 and reports a
                // gap.
                if (incoming.seq == synced + 1) {
                    dao.updateMegaSyncState(
                        incoming.conversationId,
                        incoming.seq,
                        incoming.seq,
                        megaState?.sampleVersion ?: conversation.sampleVersion,
                    )
                }
                MessageRules.needsGapSync(synced, incoming.seq)
            } else {
                if (MessageRules.needsGapSync(previousStoredMax, incoming.seq)) {
                    // With nothing stored yet, the gap starts after seq 0.
                    gapAfterSeq.element = previousStoredMax ?: 0L
                    true
                } else {
                    false
                }
            }
            // A soft-deleted conversation is reported as missing too, so it can be fetched again.
            if (conversation == null || conversation.deletedAt != null) missingConversation.element = incoming.conversationId
            // Unread is only counted for a fresh insert from someone else in a conversation that
            // is not open. With no current user, every sender counts as someone else.
            if (inserted.element && incoming.sender.id != me?.id && activeConversation != incoming.conversationId) {
                dao.incrementUnread(
                    id = incoming.conversationId,
                    seq = incoming.seq,
                    text = previewText(incoming),
                    type = incoming.type,
                    updatedAt = incoming.createdAt,
                )
                // An unknown conversation has no doNotDisturb flag, so it notifies.
                shouldNotify.element = conversation?.doNotDisturb != true
            } else if (inserted.element) {
                dao.updateLastMessage(
                    incoming.conversationId,
                    incoming.seq,
                    previewText(incoming),
                    incoming.type,
                    incoming.createdAt,
                )
                dao.clearUnread(incoming.conversationId)
            }
        }
        "conversation.updated", "conversation.new" -> {
            val conversation = gson.fromJson(data, ConversationEvent::class.java).conversation
            // An empty member list does not count as removal. Only a non-empty group list that
            // lacks the current user does.
            val removedLocally = conversation.deletedAt != null ||
                (conversation.type == "GROUP" && me != null && conversation.members.isNotEmpty() && conversation.members.none { it.user.id == me.id })
            if (removedLocally) {
                dao.deleteConversationLocally(conversation.id)
            } else {
                // An update with no last message means the history was cleared. Stored remote
                // messages are removed and the pruned seq is set to lastSeq, so later deliveries
                // at or below it are dropped by the range check on messages.
                if (envelope.type == "conversation.updated" && conversation.lastMessage == null) {
                    dao.clearRemoteMessages(conversation.id)
                    dao.updateLocalPrunedSeq(conversation.id, conversation.lastSeq)
                }
                dao.putConversations(listOf(conversation.toEntity()))
            }
            if (envelope.type == "conversation.updated") pinConversationId.element = conversation.id
        }
        "conversation.deleted" -> {
            val deletedId = gson.fromJson(data, ConversationDeletedEvent::class.java).conversationId
            if (deletedId.isNotBlank()) {
                dao.deleteConversationLocally(deletedId)
                // The active conversation is cleared so later messages for this id are not treated
                // as read.
                if (activeConversation == deletedId) activeConversation = null
            }
        }
        "mega.sync-state.updated" -> {
            val state = gson.fromJson(data, MegaSyncState::class.java)
            if (state.conversationId.isNotBlank()) {
                dao.updateMegaSyncState(
                    state.conversationId,
                    state.syncedSeq,
                    state.observedLatestSeq,
                    state.sampleVersion,
                )
            }
        }
        "message.pin.updated" -> {
            val event = gson.fromJson(data, MessagePinUpdatedPayload::class.java)
            pinConversationId.element = event.conversationId.takeIf { it.isNotBlank() }
        }
        "read.updated" -> {
            applyReadReceipt(gson.fromJson(data, ReadEvent::class.java), me?.id)
        }
        "typing" -> {
            typingEvent.element = gson.fromJson(data, TypingEvent::class.java)
                .takeIf { it.conversationId.isNotBlank() && it.userId.isNotBlank() && it.userId != me?.id }
        }
        "friend.request.created", "friend.request.updated", "contacts.changed" -> {
            contactsChanged.element = true
        }
        "blocks.changed" -> {
            refreshAfterEvent.element = true
            contactsChanged.element = true
        }
        "privacy.changed" -> {
            privacySettings.element = gson.fromJson(data, PrivacyChangedPayload::class.java).settings
        }
        "invitation.new" -> invitation.element = gson.fromJson(data, InvitationEvent::class.java).invitation
        "group.join-request.created", "group.join-request.updated" -> {
            val request = gson.fromJson(data, GroupJoinRequestEvent::class.java).request
            joinRequest.element = request.takeIf { it.id.isNotBlank() && it.conversationId.isNotBlank() }
        }
        "group.hotspots.updated" -> {
            val event = gson.fromJson(data, GroupHotspotsEvent::class.java)
            hotspotConversationId.element = event.conversationId.takeIf { it.isNotBlank() }
        }
        "group.member.joined" -> {
            val event = gson.fromJson(data, GroupMemberJoinedEvent::class.java)
                .copy(eventId = envelope.eventId)
                .takeIf { it.conversationId.isNotBlank() && it.userId.isNotBlank() } ?: return true
            // A join for a conversation not stored locally produces no write and no signal.
            val currentEntity = dao.conversationNow(event.conversationId) ?: return true
            val currentConversation = currentEntity.toApi()
            // A user who is already a member still raises the signal, but nothing is written.
            if (currentConversation.members.any { it.user.id == event.userId }) {
                memberJoined.element = event
                memberJoinedConversation.element = event.conversationId
                return true
            }
            val member = ConversationMember(
                user = PublicUser(event.userId, event.username, event.displayName),
                joinedAt = Instant.now().toString(),
            )
            dao.putConversations(listOf(currentConversation.copy(members = currentConversation.members + member).toEntity()))
            memberJoined.element = event
            memberJoinedConversation.element = event.conversationId
        }
        "moment.changed" -> momentEvent.element = gson.fromJson(data, MomentChangedEvent::class.java).takeIf { it.momentId.isNotBlank() }
        "wallet.changed" -> walletEvent.element = gson.fromJson(data, WalletChangedEvent::class.java).takeIf { it.reason.isNotBlank() }
        "user.updated" -> {
            val user = gson.fromJson(data, UserUpdatedPayload::class.java).user
            updateStoredUser(user)
            // Only the current user's own record is saved to the store. A null bio becomes empty.
            if (me?.id == user.id) {
                val current = me.copy(
                    username = user.username,
                    displayName = user.displayName,
                    bio = user.bio.orEmpty(),
                    avatarUrl = user.avatarUrl,
                    verificationType = user.verificationType,
                    verifiedEnterpriseName = user.verifiedEnterpriseName,
                    publicId = user.publicId,
                )
                store.saveUser(current)
            }
            contactsChanged.element = true
        }
        "user.banned", "user.deactivated" -> bannedUser.element = gson.fromJson(data, UserEvent::class.java).userId
        "presence.changed" -> {
            updateStoredPresence(gson.fromJson(data, PresenceChangedPayload::class.java))
            contactsChanged.element = true
        }
        "call.incoming", "call.updated" -> callEvent.element = gson.fromJson(data, CallEvent::class.java)
        "report.updated" -> reportEvent.element = gson.fromJson(data, ConversationReportEvent::class.java).report.takeIf { it.id.isNotBlank() }
        "abuse-case.updated" -> abuseCaseEvent.element = gson.fromJson(data, AbuseCaseEvent::class.java).abuseCase.takeIf { it.id.isNotBlank() }
        "group.policy.updated" -> {
            val event = gson.fromJson(data, GroupPolicyEvent::class.java)
            if (event.conversationId.isNotBlank()) {
                applyGroupPolicy(event.conversationId, event.policy)
            }
        }
        "redPacket.updated" -> {
            val packet = gson.fromJson(data, RedPacketEvent::class.java).redPacket
            if (packet.id.isNotBlank() && packet.messageId.isNotBlank()) {
                // The packet is stored as JSON against its message id.
                dao.updateRedPacket(packet.messageId, gson.toJson(packet))
                redPacketEvent.element = packet
            }
        }
        "notice.withdrawn" -> {
            val noticeId = gson.fromJson(data, NoticeWithdrawnPayload::class.java).noticeId
            withdrawnNoticeId.element = noticeId.takeIf { it.isNotBlank() }
            // The notices signal is raised only when a notice id is present.
            noticesChanged.element = withdrawnNoticeId.element != null
        }
        "notification.published" -> {
            publishedNotification.element = gson.fromJson(data, NotificationPublishedPayload::class.java)
                .takeIf { it.notificationId.isNotBlank() }
            noticesChanged.element = publishedNotification.element != null
        }
        "message.expired" -> {
            val event = gson.fromJson(data, MessageExpiredPayload::class.java)
            if (event.messageId.isNotBlank()) dao.deleteMessageById(event.messageId)
            expiredConversation.element = event.conversationId.takeIf { it.isNotBlank() }
        }
    }
    // True means the event was accepted, including event types not listed above.
    return true
}
