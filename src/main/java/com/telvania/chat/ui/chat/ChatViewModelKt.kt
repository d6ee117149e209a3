/*
 * Stateless chat helpers: buildChatTimeline interleaves join notices with messages,
 * canSendDirectMessage decides whether sending is allowed, and resolveMessageSender chooses the
 * user shown for a message.
 */
package com.telvania.chat.ui.chat

import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User
import com.telvania.chat.data.local.MessageEntity

internal fun buildChatTimeline(
    messages: List<MessageEntity>,
    notices: List<GroupJoinNotice>,
): List<ChatTimelineItem> {
    val messageIds = messages.mapTo(mutableSetOf()) { it.id }
    // Notices whose afterId matches a loaded message, keyed by that id; each list keeps notices in
    // input order.
    val noticesAfterMessage = linkedMapOf<String, MutableList<GroupJoinNotice>>()
    val noticesBeforeMessage = linkedMapOf<String, MutableList<GroupJoinNotice>>()
    val unresolvedNotices = mutableListOf<GroupJoinNotice>()
    val endNotices = mutableListOf<GroupJoinNotice>()
    notices.forEach { notice ->
        val afterId = notice.afterId
        when {
            afterId != null && afterId in messageIds -> {
                noticesAfterMessage.getOrPut(afterId) { mutableListOf() }.add(notice)
            }

            else -> unresolvedNotices.add(notice)
        }
    }
    // An unmatched notice goes before the first message in list order whose seq exceeds afterSeq;
    // with seqs 5, 7, 9, afterSeq 6 anchors before seq 7, while afterSeq 9 finds none and goes to
    // the end.
    unresolvedNotices.forEach { notice ->
        val anchorId = when {
            // A notice with neither afterId nor a nonzero afterSeq has no position hint, so it
            // anchors before the first message.
            notice.afterId != null || notice.afterSeq != 0L
            -> messages.firstOrNull { it.seq > notice.afterSeq }?.id

            else -> messages.firstOrNull()?.id
        }
        if (anchorId != null) {
            noticesBeforeMessage.getOrPut(anchorId) { mutableListOf() }.add(notice)
        } else {
            endNotices.add(notice)
        }
    }

    // Per message: notices anchored before it, the message, then notices matched after it;
    // unanchored notices come last, so with no messages every notice lands here.
    return buildList {
        messages.forEach { message ->
            noticesBeforeMessage[message.id].orEmpty()
                .forEach { add(ChatTimelineItem.JoinNoticeItem(it)) }
            add(ChatTimelineItem.MessageItem(message))
            noticesAfterMessage[message.id].orEmpty()
                .forEach { add(ChatTimelineItem.JoinNoticeItem(it)) }
        }
        endNotices.forEach { add(ChatTimelineItem.JoinNoticeItem(it)) }
    }
}

internal fun canSendDirectMessage(
    type: String?,
    conversationKnown: Boolean,
    relationKnown: Boolean,
    peerId: String?,
    contactIds: Set<String>,
): Boolean {
    // Only a DIRECT conversation with both conversation and relation known is restricted; other
    // types, including null, or unknown state allow sending.
    if (type != "DIRECT" ||
        !conversationKnown ||
        !relationKnown
    ) {
        return true
    }
    // In that case the peer must be non-null and in contactIds.
    return peerId != null && peerId in contactIds
}

/**
 * Resolve the sender PublicUser: looks up the members list first, then falls back to `me`
 * for own messages, and finally to the sender fields stored on the entity.
 * The avatar is never taken from the entity's stored fields.
 */
internal fun resolveMessageSender(
    message: MessageEntity,
    members: List<ConversationMember>,
    me: User?,
): PublicUser {
    // The members list wins even for own messages; the first member with a matching id is used.
    val memberUser = members.find { it.user.id == message.senderId }?.user
    if (memberUser != null) return memberUser

    // Fallback: construct from `me` if available for own messages
    val meUser = me?.takeIf { it.id == message.senderId }
    if (meUser != null) {
        return PublicUser(
            id = meUser.id,
            username = meUser.username,
            displayName = meUser.displayName,
            avatarUrl = meUser.avatarUrl,
            bio = meUser.bio,
            verificationType = meUser.verificationType,
            verifiedEnterpriseName = meUser.verifiedEnterpriseName,
            publicId = meUser.publicId,
        )
    }

    // Last resort: construct minimal PublicUser from entity fields
    return PublicUser(
        id = message.senderId,
        username = message.senderName,
        displayName = message.senderDisplayName,
        verificationType = message.senderVerificationType,
        verifiedEnterpriseName = message.senderVerifiedEnterpriseName,
    )
}
