/*
 * Builds the chat screen's top app bar from three slots: a conversation title, a back navigation
 * icon and a preferences action. The conversation and the current user are read from State at
 * composition, so the title follows their updates. typingNames and directPeer, by contrast, are
 * plain values fixed when this object is constructed. The preferences action receives the
 * MutableState itself rather than its value, so it can both read and write the open flag.
 */
package com.telvania.chat.ui.chat

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User

internal class ChatTopBarContent(
    internal val openGroup: (String, Boolean) -> Unit,
    internal val conversationId: String,
    internal val conversationState: androidx.compose.runtime.State<Conversation?>,
    internal val meState: androidx.compose.runtime.State<User?>,
    internal val typingNames: List<String>,
    internal val directPeer: PublicUser?,
    internal val onBack: () -> Unit,
    internal val preferencesOpenState: androidx.compose.runtime.MutableState<Boolean>,
) : (@Composable () -> Unit) {

    /**
     * TopAppBar is marked experimental in Material 3, so calling it requires this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        TopAppBar(
            title = {
                ConversationTitleContent(
                    onOpenGroupDetails = openGroup,
                    conversationId = conversationId,
                    conversation = conversationState.value,
                    me = meState.value,
                    typingNames = typingNames,
                    directPeer = directPeer
                )
            },
            navigationIcon = {
                TopBarNavigationIcon(onBack = onBack)
            },
            actions = {
                TopBarPreferencesAction(
                    chatScreenPreferencesOpen = preferencesOpenState
                )
            }
        )
    }
}
