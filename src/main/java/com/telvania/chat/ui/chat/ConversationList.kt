/*
 * Shows a scrollable list of conversations as checkbox rows for picking forward targets. The view
 * model owns the selection: each row reads the forwardTargets set to show whether it is checked,
 * and sends every tap to viewModel.toggleForwardTarget. A tap on the row and a tap on its checkbox
 * both toggle the same conversation id.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.conversationTitle

internal class ConversationList(
    private val conversations: State<List<Conversation>>,
    private val viewModel: ChatViewModel,
    private val forwardTargets: State<Set<String>>,
    private val me: State<User?>,
) {
    @Composable
    operator fun invoke() {
        // The list stops growing at 380dp and scrolls its rows inside that height.
        LazyColumn(Modifier.heightIn(max = 380.dp)) {
            // Rows are keyed by conversation id so they keep their identity when the list changes;
            // two conversations with the same id would make LazyColumn throw.
            items(conversations.value, key = { it.id }) { c ->
                val checked = c.id in forwardTargets.value
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.toggleForwardTarget(c.id) }
                            .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange ignores the value it is given and toggles instead, so the
                    // box always shows what forwardTargets holds.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { viewModel.toggleForwardTarget(c.id) },
                    )
                    // The title comes from both the conversation and the current user, which may
                    // be null, and is cut to one line.
                    Text(conversationTitle(c, me.value), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
