package com.telvania.chat.ui.main

import androidx.compose.foundation.lazy.LazyListScope

/**
 * All captured values are immutable, so a new state or pendingIndex needs a new instance.
 */
class MainScreenLambda9(
    val state: MainUiState,
    val onAddFriend: () -> Unit,
    val pendingIndex: Int,
    val onSearch: () -> Unit,
    val onScan: () -> Unit,
    val onNewChat: () -> Unit,
    val onSettings: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        buildMainScreenList(
            state,
            onAddFriend,
            pendingIndex,
            onSearch,
            onScan,
            onNewChat,
            onSettings,
            lazyListScope
        )
    }

}
