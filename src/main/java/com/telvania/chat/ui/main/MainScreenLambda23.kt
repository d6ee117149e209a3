/*
 * Stores every argument of one restartConversationListEarly call, so each invoke with a Composer
 * passes the same list, user, filter, search flag and callbacks back unchanged. The two change
 * masks are fixed when the instance is built. The composer and the int given to invoke come from
 * the caller on each run.
 */
package com.telvania.chat.ui.main

import androidx.compose.runtime.Composer
import com.telvania.chat.data.api.User

// Recompose callback that replays the captured conversation list arguments.
class MainScreenLambda23(
    val items: List<Conversation>,
    val user: User,
    val onFilter: (ListFilterMenuAction) -> Unit,
    val onAddFriend: () -> Unit,
    val onScan: () -> Unit,
    val filter: ConversationFilter,
    val isSearching: Boolean,
    val onOpenChat: (Conversation) -> Unit,
    val onPin: (Conversation) -> Unit,
    val onMute: (Conversation) -> Unit,
    val onDelete: (Conversation) -> Unit,
    val onLongPress: (ConversationLongPressAction) -> Unit,
    val onMarkRead: (Conversation) -> Unit,
    val changed: Int,
    val changed1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // this.changed reads the stored mask, because the parameter changed hides the field; the
        // new int goes in the final slot.
        restartConversationListEarly(
            items,
            user,
            onFilter,
            onAddFriend,
            onScan,
            filter,
            isSearching,
            onOpenChat,
            onPin,
            onMute,
            onDelete,
            onLongPress,
            onMarkRead,
            this.changed,
            this.changed1
        , composer, changed)
    }

}
