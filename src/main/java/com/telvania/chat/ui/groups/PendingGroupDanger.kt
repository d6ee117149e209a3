/*
 * Pairs an action name with the member it targets, if any.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.ConversationMember

internal data class PendingGroupDanger(
    val action: String,
    val member: ConversationMember? = null,
)
