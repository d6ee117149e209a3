package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.GroupInvitePreview
import com.telvania.chat.data.api.GroupJoinRequest

/** State of the "join via link" screen: the resolved invite + this user's status. */
data class JoinGroupState(
    /** The resolved invite (group basics) behind the link, once loaded. */
    val preview: GroupInvitePreview? = null,
    /** This user's standing vs. the group. */
    val status: String? = null,
    /** This user's join request. */
    val request: GroupJoinRequest? = null,
    val conversationId: String? = null,
    val openConversationId: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
