/*
 * Shows the conversation's other members as a picker capped at 360dp. Tapping a row rewrites the
 * caller-owned draft through the view model's mentionText and closes the picker by clearing the
 * shared open flag.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.User

@Composable
internal fun MentionMemberList(
  conversation: State<Conversation?>,
  me: State<User?>,
  text: MutableState<String>,
  viewModel: ChatViewModel,
  mentionOpen: MutableState<Boolean>,
) {
  LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
    // A null conversation gives an empty list. A null current user filters nobody out. User ids
    // are the item keys, so they must be unique.
    items(
      conversation.value?.members.orEmpty().filter { it.user.id != me.value?.id },
      key = { it.user.id },
    ) {
      Row(
        Modifier
          .fillMaxWidth()
          .clickable {
            // The current draft and the tapped user produce the replacement text.
            text.value = viewModel.mentionText(text.value, it.user)
            mentionOpen.value = false
          }
          .padding(vertical = 12.dp),
      ) {
        // A blank display name falls back to the username, so no row is left unnamed.
        Text(it.user.displayName.ifBlank { it.user.username }, modifier = Modifier.weight(1f))
        Text("@" + it.user.username, color = MaterialTheme.colorScheme.primary)
      }
    }
  }
}
