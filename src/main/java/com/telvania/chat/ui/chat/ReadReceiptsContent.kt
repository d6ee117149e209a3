/*
 * Shows who has read a message: a single notice when the reader list is empty, otherwise a
 * scrolling list capped at 360 dp tall.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.MessageReader

@Composable
internal fun ReadReceiptsContent(
    messageReaders: List<MessageReader>,
) {
    if (messageReaders.isEmpty()) {
        Text("暂无其他当前成员已读")
    } else {
        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
            // Rows are keyed by user id, and LazyColumn requires those keys to be unique. Each row
            // shows the display name, or the username if the name is blank, followed by
            // lastReadSeq.
            items(messageReaders, key = { it.user.id }) { reader ->
                Text(
                    "${reader.user.displayName.ifBlank { reader.user.username }} · 已读至 ${reader.lastReadSeq}",
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
    }
}
