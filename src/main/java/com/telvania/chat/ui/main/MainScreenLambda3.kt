/*
 * Stores the arguments of one restartMainUiContent call: the main UI state, the tab, search, scan
 * and section callbacks, and the contact actions. Each invoke passes them back unchanged, together
 * with two change masks fixed when the instance is built. The composer and the int come from the
 * caller.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.Composer
import com.telvania.chat.data.api.Contact

// Recompose callback that replays the captured main UI state arguments.
class MainScreenLambda3(
    val state: MainUiState,
    val onSearch: () -> Unit,
    val onAddFriend: () -> Unit,
    val onTabChange: (MainTab) -> Unit,
    val onScan: () -> Unit,
    val onNewChat: () -> Unit,
    val onSectionSelect: (String) -> Unit,
    val onOpenChat: (Contact, (ContactOpenChatAction) -> Unit) -> Unit,
    val onDelete: (String) -> Unit,
    val onMute: (Boolean) -> Unit,
    val onPin: (String) -> Unit,
    val onClear: (String) -> Unit,
    val changed: Int,
    val changed1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // this.changed and this.changed1 are the stored masks; the parameter changed hides the
        // field and is passed last.
        restartMainUiContent(
            state,
            onSearch,
            onAddFriend,
            onTabChange,
            onScan,
            onNewChat,
            onSectionSelect,
            onOpenChat,
            onDelete,
            onMute,
            onPin,
            onClear,
            this.changed,
            this.changed1
        , composer, changed)
    }

}
