/*
 * Converts between a Conversation and its GroupPolicy by copying the same list of settings in each
 * direction. toGroupPolicy reads them off a conversation, and withGroupPolicy writes a policy back
 * through copy, so a round trip leaves those settings unchanged. The two functions name the fields
 * one by one, so a new policy setting has to be added to both; otherwise a round trip silently
 * drops it.
 */
package com.telvania.chat.data.api

/**
 * Builds the policy purely from this conversation's current values, with no defaults or checks
 * applied, so whatever the conversation holds, including nulls the types allow, passes straight
 * through.
 */
fun Conversation.toGroupPolicy(): GroupPolicy {
    return GroupPolicy(
        deliveryMode = deliveryMode,
        slowModeSeconds = slowModeSeconds,
        slowModeExemptAdmins = slowModeExemptAdmins,
        capacity = capacity,
        antiAbuseEnabled = antiAbuseEnabled,
        sampleVersion = sampleVersion,
        sampleRate = sampleRate,
        memberMessageDeleteEnabled = memberMessageDeleteEnabled,
        allMuted = allMuted,
        memberDirectChatEnabled = memberDirectChatEnabled,
        memberInviteEnabled = memberInviteEnabled,
        memberUserIdVisibilityEnabled = memberUserIdVisibilityEnabled,
        photoMessagesEnabled = photoMessagesEnabled,
        videoFileMessagesEnabled = videoFileMessagesEnabled,
        videoMessagesEnabled = videoMessagesEnabled,
        voiceMessagesEnabled = voiceMessagesEnabled,
        fileMessagesEnabled = fileMessagesEnabled,
        linkMessagesEnabled = linkMessagesEnabled,
        memberJoinNoticeEnabled = memberJoinNoticeEnabled,
        clearHistoryEnabled = clearHistoryEnabled,
        directJoinEnabled = directJoinEnabled,
        contactCardsEnabled = contactCardsEnabled,
        readReceiptsEnabled = readReceiptsEnabled,
        readReceiptsAdminsOnly = readReceiptsAdminsOnly,
    )
}

/**
 * Returns a new Conversation from copy instead of changing this one. Every field not named here,
 * such as identity or membership data, keeps the value it already had, so only the policy settings
 * are replaced.
 */
fun Conversation.withGroupPolicy(policy: GroupPolicy): Conversation {
    return copy(
        deliveryMode = policy.deliveryMode,
        slowModeSeconds = policy.slowModeSeconds,
        slowModeExemptAdmins = policy.slowModeExemptAdmins,
        capacity = policy.capacity,
        antiAbuseEnabled = policy.antiAbuseEnabled,
        sampleVersion = policy.sampleVersion,
        sampleRate = policy.sampleRate,
        memberMessageDeleteEnabled = policy.memberMessageDeleteEnabled,
        allMuted = policy.allMuted,
        memberDirectChatEnabled = policy.memberDirectChatEnabled,
        memberInviteEnabled = policy.memberInviteEnabled,
        memberUserIdVisibilityEnabled = policy.memberUserIdVisibilityEnabled,
        photoMessagesEnabled = policy.photoMessagesEnabled,
        videoFileMessagesEnabled = policy.videoFileMessagesEnabled,
        videoMessagesEnabled = policy.videoMessagesEnabled,
        voiceMessagesEnabled = policy.voiceMessagesEnabled,
        fileMessagesEnabled = policy.fileMessagesEnabled,
        linkMessagesEnabled = policy.linkMessagesEnabled,
        memberJoinNoticeEnabled = policy.memberJoinNoticeEnabled,
        clearHistoryEnabled = policy.clearHistoryEnabled,
        directJoinEnabled = policy.directJoinEnabled,
        contactCardsEnabled = policy.contactCardsEnabled,
        readReceiptsEnabled = policy.readReceiptsEnabled,
        readReceiptsAdminsOnly = policy.readReceiptsAdminsOnly,
    )
}
