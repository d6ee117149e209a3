/*
 * Models a request to change a group's policy settings as one data class whose policy fields are
 * all nullable and default to null, so an instance can set any subset of them, alongside a
 * non-nullable includeCapacity flag that defaults to false.
 */
package com.telvania.chat.data.api

import com.google.gson.annotations.JsonAdapter

/**
 * Gson reads and writes this class through UpdateGroupPolicyRequestAdapter instead of its
 * reflective default, so that adapter decides which fields reach the JSON, how null fields are
 * handled and what includeCapacity does.
 */
@JsonAdapter(UpdateGroupPolicyRequestAdapter::class)
data class UpdateGroupPolicyRequest(
    val deliveryMode: String? = null,
    val slowModeSeconds: Long? = null,
    val slowModeExemptAdmins: Boolean? = null,
    val capacity: Long? = null,
    val antiAbuseEnabled: Boolean? = null,
    val sampleRate: Double? = null,
    val memberMessageDeleteEnabled: Boolean? = null,
    val allMuted: Boolean? = null,
    val memberDirectChatEnabled: Boolean? = null,
    val memberInviteEnabled: Boolean? = null,
    val memberUserIdVisibilityEnabled: Boolean? = null,
    val photoMessagesEnabled: Boolean? = null,
    val videoFileMessagesEnabled: Boolean? = null,
    val videoMessagesEnabled: Boolean? = null,
    val voiceMessagesEnabled: Boolean? = null,
    val fileMessagesEnabled: Boolean? = null,
    val linkMessagesEnabled: Boolean? = null,
    val memberJoinNoticeEnabled: Boolean? = null,
    val clearHistoryEnabled: Boolean? = null,
    val directJoinEnabled: Boolean? = null,
    val contactCardsEnabled: Boolean? = null,
    val readReceiptsEnabled: Boolean? = null,
    val readReceiptsAdminsOnly: Boolean? = null,
    // Transient flag, not one of the serialized fields
    @Transient val includeCapacity: Boolean = false
)
