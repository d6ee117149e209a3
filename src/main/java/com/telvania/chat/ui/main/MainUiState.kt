/*
 * Holds one immutable snapshot of the main screen's data: contact, invitation, friend-request,
 * search and notice lists plus busy, error and result flags. Every field has a default, so an
 * empty state needs no arguments.
 */
package com.telvania.chat.ui.main

import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.FriendRequest
import com.telvania.chat.data.api.GroupInvitation
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.SystemNotice

/**
 * Generated equals and copy cover all eleven constructor properties.
 */
data class MainUiState(
    val contacts: List<Contact> = emptyList(),
    val invitations: List<GroupInvitation> = emptyList(),
    // 收到的好友申请 / 发出的申请。
    val incomingFriendRequests: List<FriendRequest> = emptyList(),
    val outgoingFriendRequests: List<FriendRequest> = emptyList(),
    // 搜用户的结果。
    val searchResults: List<PublicUser> = emptyList(),
    val searched: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    // 新建群的 id。
    val createdGroupId: String? = null,
    // 群头像是否加载失败。
    val groupAvatarFailed: Boolean = false,
    // 系统公告。
    val notices: List<com.telvania.chat.data.api.SystemNotice> = emptyList(),
)
