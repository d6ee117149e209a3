/*
 * Stores one conversation as a Room row in the "conversations" table, keyed by a string id.
 * Timestamps are kept as nullable strings, so a null value means the state, such as pinned,
 * archived or dissolved, is unset. Members and group policy are kept as serialized JSON text.
 */
package com.telvania.chat.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val type: String,
    val title: String?,
    val avatarUrl: String?,
    val announcement: String? = null,
    val announcementUpdatedAt: String? = null,
    val lastSeq: Long,
    @ColumnInfo(defaultValue = "0") val localPrunedSeq: Long = 0,
    val autoDeleteAfterSeconds: Long? = null,
    @ColumnInfo(defaultValue = "0") val autoDeleteOverridden: Boolean = false,
    val lastMessageText: String?,
    val lastMessageType: String?,
    val lastMessageRevokedAt: String? = null,
    @ColumnInfo(defaultValue = "NULL") val lastMessageModeratedAt: String? = null,
    val unreadCount: Int,
    val pinnedAt: String? = null,
    @ColumnInfo(defaultValue = "0") val doNotDisturb: Boolean = false,
    val hiddenAt: String? = null,
    val archivedAt: String? = null,
    val deletedAt: String? = null,
    @ColumnInfo(defaultValue = "NULL") val dissolvedAt: String? = null,
    @ColumnInfo(defaultValue = "NULL") val dissolvedById: String? = null,
    val membersJson: String,
    val createdAt: String,
    val updatedAt: String,
    @ColumnInfo(defaultValue = "RELIABLE") val deliveryMode: String = "RELIABLE",
    @ColumnInfo(defaultValue = "0") val slowModeSeconds: Long = 0,
    @ColumnInfo(defaultValue = "1") val slowModeExemptAdmins: Boolean = true,
    @ColumnInfo(defaultValue = "NULL") val capacity: Long? = null,
    @ColumnInfo(defaultValue = "1") val antiAbuseEnabled: Boolean = true,
    @ColumnInfo(defaultValue = "1") val sampleVersion: Long = 1,
    @ColumnInfo(defaultValue = "1") val sampleRate: Double = 1.0,
    @ColumnInfo(defaultValue = "{}") val groupPolicyJson: String = "{}",
)
