package com.telvania.chat.ui.groups

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the group detail screen's state holders, as its dialog pieces call them.

internal fun groupState(state: State<GroupState>): GroupState = state.value

internal fun announcementText(announcement: MutableState<String>): String = announcement.value

internal fun setAnnouncement(announcement: MutableState<String>, text: String) {
    announcement.value = text
}

internal fun setAnnouncementOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

internal fun setInviteOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

internal fun setRotateOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}
