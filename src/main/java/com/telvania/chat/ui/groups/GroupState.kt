/*
 * Holds one immutable snapshot of a group screen, from the conversation and contacts to invite
 * link, join requests, policy, reports and abuse cases, plus busy, error, notice and finished
 * flags.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationReport
import com.telvania.chat.data.api.GroupInviteLink
import com.telvania.chat.data.api.GroupJoinRequest
import com.telvania.chat.data.api.GroupPolicy

/**
 * Every property has a default, so GroupState() gives an empty, idle value; updates come from the
 * data-class copy(), and selected is a Set, so repeated ids collapse.
 */
data class GroupState(
    val conversation: Conversation? = null,
    val contacts: List<Contact> = emptyList(),
    val selected: Set<String> = emptySet(),
    val busy: Boolean = false,
    val meId: String? = null,
    val error: String? = null,
    val notice: String? = null,
    /** Share-link for the group. */
    val inviteLink: GroupInviteLink? = null,
    /** Join requests for the group. */
    val joinRequests: List<GroupJoinRequest> = emptyList(),
    val policy: GroupPolicy? = null,
    /** Reports for this group. */
    val reports: List<ConversationReport> = emptyList(),
    val abuseCases: List<AbuseCase> = emptyList(),
    val finished: Boolean = false,
)
