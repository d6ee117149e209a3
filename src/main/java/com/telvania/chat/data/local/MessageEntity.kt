package com.telvania.chat.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Message cache row. List-valued fields are stored as JSON strings.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val seq: Long,
    val clientMsgId: String,
    val senderId: String,
    val senderName: String,
    val senderDisplayName: String,
    val type: String,
    val text: String?,
    val attachmentId: String?,
    val fileName: String?,
    val mimeType: String?,
    val size: Long,
    val width: Int?,
    val height: Int?,
    val durationMs: Long? = null,
    val downloadUrl: String?,
    val replyToId: String? = null,
    val replyToJson: String? = null,
    val forwardedFromJson: String? = null,
    @ColumnInfo(defaultValue = "[]") val mentionUserIdsJson: String = "[]",
    @ColumnInfo(defaultValue = "[]") val reactionsJson: String = "[]",
    @ColumnInfo(defaultValue = "NULL") val contactCardJson: String? = null,
    @ColumnInfo(defaultValue = "NULL") val linkCardJson: String? = null,
    @ColumnInfo(defaultValue = "NULL") val redPacketJson: String? = null,
    @ColumnInfo(defaultValue = "NULL") val deliveredAt: String? = null,
    @ColumnInfo(defaultValue = "NULL") val deliveryStatus: String? = null,
    @ColumnInfo(defaultValue = "NULL") val readCount: Int? = null,
    val editedAt: String? = null,
    val revokedAt: String? = null,
    @ColumnInfo(defaultValue = "NULL") val moderatedAt: String? = null,
    val createdAt: String,
    val expiresAt: String? = null,
    val status: String = "SENT",
    val localUri: String? = null,
    @ColumnInfo(defaultValue = "0") val sampled: Boolean = false,
    /** 发送方的认证类型与认证企业名称。 */
    @ColumnInfo(defaultValue = "NULL") val senderVerificationType: String? = null,
    @ColumnInfo(defaultValue = "NULL") val senderVerifiedEnterpriseName: String? = null,
)
