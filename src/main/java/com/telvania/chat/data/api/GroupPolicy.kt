/*
 * Holds one group's settings as an immutable value: delivery mode, slow-mode timing, capacity,
 * sampling, and on/off toggles for member actions and message kinds.
 */
package com.telvania.chat.data.api

/**
 * Every parameter has a default, so GroupPolicy() builds a complete policy. Most toggles default
 * to true; allMuted, memberInviteEnabled, memberJoinNoticeEnabled, directJoinEnabled and
 * readReceiptsAdminsOnly default to false, and capacity defaults to null.
 */
data class GroupPolicy(
    val deliveryMode: String = "RELIABLE",
    val slowModeSeconds: Long = 0,
    val slowModeExemptAdmins: Boolean = true,
    val capacity: Long? = null,
    val antiAbuseEnabled: Boolean = true,
    val sampleVersion: Long = 1,
    val sampleRate: Double = 1.0,
    val memberMessageDeleteEnabled: Boolean = true,
    val allMuted: Boolean = false,
    val memberDirectChatEnabled: Boolean = true,
    val memberInviteEnabled: Boolean = false,
    val memberUserIdVisibilityEnabled: Boolean = true,
    val photoMessagesEnabled: Boolean = true,
    val videoFileMessagesEnabled: Boolean = true,
    val videoMessagesEnabled: Boolean = true,
    val voiceMessagesEnabled: Boolean = true,
    val fileMessagesEnabled: Boolean = true,
    val linkMessagesEnabled: Boolean = true,
    val memberJoinNoticeEnabled: Boolean = false,
    val clearHistoryEnabled: Boolean = true,
    val directJoinEnabled: Boolean = false,
    val contactCardsEnabled: Boolean = true,
    val readReceiptsEnabled: Boolean = true,
    val readReceiptsAdminsOnly: Boolean = false
)
