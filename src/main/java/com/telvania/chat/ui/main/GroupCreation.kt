package com.telvania.chat.ui.main

import android.net.Uri

import com.telvania.chat.data.api.Conversation

private class GroupCreation(
    private val avatar: Uri?,
    private val viewModel: MainViewModel,
    private val title: String,
    private val members: List<String>
) {
    suspend operator fun invoke(): Conversation {
        // The avatar, when given, is checked before the group is created
        avatar?.let { viewModel.repository.validateGroupAvatar(it) }
        // A null avatar skips validation. Creation starts only after validation returns.
        return viewModel.repository.createGroup(title, members)
    }
}
