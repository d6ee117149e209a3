/*
 * Renders one lazy-list row as a full-width card for a conversation's storage usage. The card body
 * comes from ConversationCardContent, which gets the shared prune-selection holder and screen
 * state passed in here.
 */
package com.telvania.chat.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.telvania.chat.data.local.ConversationStorageUsage

internal class ConversationCardItem(
    private val items: List<Any?>,
    private val pruneConversation: MutableState<ConversationStorageUsage?>,
    private val state: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The element is cast without a check, so a null or differently typed element at this
            // index throws ClassCastException.
            val usage = items[index] as ConversationStorageUsage
            Card(modifier = Modifier.fillMaxWidth()) {
                ConversationCardContent(usage, pruneConversation, state)
            }
    }
}
