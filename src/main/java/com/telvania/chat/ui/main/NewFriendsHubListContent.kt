package com.telvania.chat.ui.main

import androidx.compose.foundation.lazy.LazyListScope

/**
 * All captured values are immutable, so a new state or pendingInvitations needs a new instance.
 */
class NewFriendsHubListContent(
    val state: MainUiState,
    val onShowRequests: () -> Unit,
    val pendingInvitations: Int,
    val onShowInvitations: () -> Unit,
    val openSearch: () -> Unit,
    val createGroup: () -> Unit,
    val onJoin: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        buildMainScreenList(
            state,
            onShowRequests,
            pendingInvitations,
            onShowInvitations,
            openSearch,
            createGroup,
            onJoin,
            lazyListScope
        )
    }

}
