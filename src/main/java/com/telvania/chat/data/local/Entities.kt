/*
 * Maps chat messages and conversations between the API models and the local database entities, in
 * both directions. Nested objects are flattened into columns, and lists or references are stored
 * as JSON strings through one shared Gson instance. A message whose revokedAt or moderatedAt is
 * set is redacted: its content fields are dropped when writing and hidden when reading, but the
 * timestamps stay. A conversation's group policy is kept both as separate columns and as a JSON
 * blob, and on read the columns override the blob. JSON that cannot be decoded becomes null or an
 * empty list instead of throwing.
 */
package com.telvania.chat.data.local

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvania.chat.data.api.Attachment
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.GroupPolicy
import com.telvania.chat.data.api.LinkCard
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.MessageReaction
import com.telvania.chat.data.api.MessageReference
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RedPacket
import com.telvania.chat.data.api.toGroupPolicy
import com.telvania.chat.data.api.withGroupPolicy

const val EVENT_CURSOR_KEY = "user-events"

// ---- API <-> Entity mapping ----

private val entityGson = Gson()

/**
 * The reified T lets the anonymous TypeToken carry the full generic type to Gson. A null column or
 * a parse failure yields null, so a malformed replyToJson just leaves replyTo empty.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun <reified T> fromJson(json: String?): T? =
    json?.let { runCatching { entityGson.fromJson<T>(it, object : TypeToken<T>() {}.type) }.getOrNull() }

/**
 * The list version falls back to an empty list on null input, bad JSON, or a JSON null, so callers
 * never see a null list.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun <reified T> fromJsonList(json: String?): List<T> =
    json?.let { runCatching { entityGson.fromJson<List<T>>(it, object : TypeToken<List<T>>() {}.type) }.getOrNull() } ?: emptyList()

/**
 * Rebuilds the nested sender and attachment from flattened columns. The local-only columns status,
 * localUri and sampled are not part of the returned Message.
 */
fun MessageEntity.toApi(): Message {
    // Either timestamp hides the content, while revokedAt and moderatedAt themselves are still
    // returned so the UI can tell why.
    val redacted = revokedAt != null || moderatedAt != null
    // Stored mention ids; "*" marks a mention of everyone.
    val mentions = if (redacted) emptyList() else fromJsonList<String>(mentionUserIdsJson)
    // Stored ["u1","*"] gives mentionUserIds ["u1"] and mentionAll true. A redacted row gives []
    // and false whatever the column holds.
    return Message(
    id = id,
    conversationId = conversationId,
    seq = seq,
    clientMsgId = clientMsgId,
    sender = PublicUser(id = senderId, username = senderName, displayName = senderDisplayName,
        verificationType = senderVerificationType, verifiedEnterpriseName = senderVerifiedEnterpriseName),
    type = type,
    text = if (redacted) null else text,
    attachment = if (redacted) null else attachmentId?.let {
        // An attachment exists only when attachmentId is set. A missing name, type or URL becomes
        // an empty string, and there is no separate attachment timestamp, so the message's
        // createdAt is used.
        Attachment(id = it, fileName = fileName ?: "", mimeType = mimeType ?: "", size = size,
            width = width, height = height, durationMs = durationMs, createdAt = createdAt,
            downloadUrl = downloadUrl ?: "")
    },
    replyTo = if (redacted) null else fromJson<MessageReference>(replyToJson),
    forwardedFrom = if (redacted) null else fromJson<MessageReference>(forwardedFromJson),
    mentionUserIds = mentions.filter { it != "*" },
    reactions = if (redacted) emptyList() else fromJsonList<MessageReaction>(reactionsJson),
    contactCard = if (redacted) null else fromJson<PublicUser>(contactCardJson),
    linkCard = if (redacted) null else fromJson<LinkCard>(linkCardJson),
    redPacket = if (redacted) null else fromJson<RedPacket>(redPacketJson),
    deliveredAt = deliveredAt,
    deliveryStatus = deliveryStatus,
    readCount = readCount,
    editedAt = editedAt,
    revokedAt = revokedAt,
    moderatedAt = moderatedAt,
    expiresAt = expiresAt,
    createdAt = createdAt,
    mentionAll = mentions.contains("*"),
)
}

/**
 * The defaults describe a confirmed server message, so callers pass status, localUri or sampled
 * only for rows in a local state.
 */
fun Message.toEntity(status: String = "SENT", localUri: String? = null, sampled: Boolean = false): MessageEntity {
    // This uses the same rule as toApi, so redacted content is never written, and localUri is
    // dropped as well.
    val redacted = revokedAt != null || moderatedAt != null
    // With the attachment nulled, every attachment column is null and size is 0.
    val visibleAttachment = attachment.takeUnless { redacted }
    // replyToId is kept as its own column next to the full replyToJson. For mentions, ["u1","*"]
    // with mentionAll false is stored as ["u1"], because filterNot strips any stray "*" and only
    // mentionAll decides whether it is added back. Redacted rows get "[]" rather than null for the
    // list columns.
    return MessageEntity(
    id = id,
    conversationId = conversationId,
    seq = seq,
    clientMsgId = clientMsgId,
    senderId = sender.id,
    senderName = sender.username,
    senderDisplayName = sender.displayName,
    type = type,
    text = if (redacted) null else text,
    attachmentId = visibleAttachment?.id,
    fileName = visibleAttachment?.fileName,
    mimeType = visibleAttachment?.mimeType,
    size = visibleAttachment?.size ?: 0,
    width = visibleAttachment?.width,
    height = visibleAttachment?.height,
    durationMs = visibleAttachment?.durationMs,
    downloadUrl = visibleAttachment?.downloadUrl,
    replyToId = replyTo?.id.takeUnless { redacted },
    replyToJson = replyTo?.takeUnless { redacted }?.let(entityGson::toJson),
    forwardedFromJson = forwardedFrom?.takeUnless { redacted }?.let(entityGson::toJson),
    // "*" is stored alongside the ids when everyone is mentioned.
    mentionUserIdsJson = if (redacted) "[]" else entityGson.toJson(
        mentionUserIds.filterNot { it == "*" } + if (mentionAll) listOf("*") else emptyList(),
    ),
    reactionsJson = if (redacted) "[]" else entityGson.toJson(reactions),
    contactCardJson = if (redacted) null else contactCard?.let(entityGson::toJson),
    linkCardJson = if (redacted) null else linkCard?.let(entityGson::toJson),
    redPacketJson = if (redacted) null else redPacket?.let(entityGson::toJson),
    deliveredAt = deliveredAt,
    deliveryStatus = deliveryStatus,
    readCount = readCount,
    editedAt = editedAt,
    revokedAt = revokedAt,
    moderatedAt = moderatedAt,
    createdAt = createdAt,
    expiresAt = expiresAt,
    status = status,
    localUri = if (redacted) null else localUri,
    sampled = sampled,
    senderVerificationType = sender.verificationType,
    senderVerifiedEnterpriseName = sender.verifiedEnterpriseName,
)
}

/**
 * Text is hidden for revoked or moderated messages, but revokedAt and sourceHidden still
 * let a quote show why.
 */
fun MessageEntity.toReference() = MessageReference(
    id = id,
    seq = seq,
    sender = PublicUser(id = senderId, username = senderName,
        displayName = senderDisplayName, verificationType = senderVerificationType, verifiedEnterpriseName = senderVerifiedEnterpriseName),
    type = type,
    text = if (revokedAt != null || moderatedAt != null) null else text,
    revokedAt = revokedAt,
    sourceHidden = moderatedAt != null,
)

/**
 * Rebuilds the group policy, the member list and a preview lastMessage from columns and JSON, then
 * passes the result through withGroupPolicy with the merged policy.
 */
fun ConversationEntity.toApi(): Conversation {
    // A missing or unreadable blob falls back to a default GroupPolicy.
    val storedPolicy = fromJson<GroupPolicy>(groupPolicyJson) ?: GroupPolicy()
    // The column values replace the matching blob fields, so the columns win if the two disagree.
    // Policy fields without a column come only from the blob.
    val groupPolicy = storedPolicy.copy(
        deliveryMode = deliveryMode,
        slowModeSeconds = slowModeSeconds,
        slowModeExemptAdmins = slowModeExemptAdmins,
        capacity = capacity,
        antiAbuseEnabled = antiAbuseEnabled,
        sampleVersion = sampleVersion,
        sampleRate = sampleRate,
    )
    // A preview lastMessage is made only when a text or type was stored. It has no id or sender of
    // its own, its seq is lastSeq, its createdAt is updatedAt, and its type defaults to TEXT.
    return Conversation(
        id = id,
        type = type,
        deliveryMode = deliveryMode,
        title = title,
        avatarUrl = avatarUrl,
        announcement = announcement,
        announcementUpdatedAt = announcementUpdatedAt,
        lastSeq = lastSeq,
        autoDeleteAfterSeconds = autoDeleteAfterSeconds,
        autoDeleteOverridden = autoDeleteOverridden,
        slowModeSeconds = slowModeSeconds,
        slowModeExemptAdmins = slowModeExemptAdmins,
        capacity = capacity,
        antiAbuseEnabled = antiAbuseEnabled,
        sampleVersion = sampleVersion,
        sampleRate = sampleRate,
        lastMessage = if (lastMessageText == null && lastMessageType == null) null
        else Message(id = "", conversationId = id, seq = lastSeq, clientMsgId = "",
            sender = PublicUser(), type = lastMessageType ?: "TEXT",
            text = lastMessageText,
            attachment = null,
            revokedAt = lastMessageRevokedAt,
            moderatedAt = lastMessageModeratedAt,
            createdAt = updatedAt),
        unreadCount = unreadCount,
        pinnedAt = pinnedAt,
        doNotDisturb = doNotDisturb,
        hiddenAt = hiddenAt,
        archivedAt = archivedAt,
        deletedAt = deletedAt,
        dissolvedAt = dissolvedAt,
        dissolvedById = dissolvedById,
        members = fromJsonList<ConversationMember>(membersJson),
        createdAt = createdAt,
        updatedAt = updatedAt,
    ).withGroupPolicy(groupPolicy)
}

/**
 * lastMessage is reduced to four columns (text, type, revokedAt, moderatedAt), so a later toApi
 * gives back only that preview. The full member list is stored as JSON.
 */
fun Conversation.toEntity(): ConversationEntity {
    // The whole policy is written as JSON beside its column copies, which toApi later overlays
    // onto it.
    val policy = toGroupPolicy()
    return ConversationEntity(
    id = id,
    type = type,
    deliveryMode = deliveryMode,
    title = title,
    avatarUrl = avatarUrl,
    announcement = announcement,
    announcementUpdatedAt = announcementUpdatedAt,
    lastSeq = lastSeq,
    autoDeleteAfterSeconds = autoDeleteAfterSeconds,
    autoDeleteOverridden = autoDeleteOverridden,
    slowModeSeconds = slowModeSeconds,
    slowModeExemptAdmins = slowModeExemptAdmins,
    capacity = capacity,
    antiAbuseEnabled = antiAbuseEnabled,
    sampleVersion = sampleVersion,
    sampleRate = sampleRate,
    lastMessageText = lastMessage?.text,
    lastMessageType = lastMessage?.type,
    lastMessageRevokedAt = lastMessage?.revokedAt,
    lastMessageModeratedAt = lastMessage?.moderatedAt,
    unreadCount = unreadCount,
    pinnedAt = pinnedAt,
    doNotDisturb = doNotDisturb,
    hiddenAt = hiddenAt,
    archivedAt = archivedAt,
    deletedAt = deletedAt,
    dissolvedAt = dissolvedAt,
    dissolvedById = dissolvedById,
    membersJson = entityGson.toJson(members),
    createdAt = createdAt,
    updatedAt = updatedAt,
    groupPolicyJson = entityGson.toJson(policy),
)
}
