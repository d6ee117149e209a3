/*
 * Draws one pinned message as a row containing a pin icon, a title with the pin count, a one-line
 * preview of the message, and an unpin button when canPin is true. The preview shows the fixed
 * moderation notice when moderatedAt is set. Otherwise it shows the message text, or a bracketed
 * label from messageTypeLabel when the text is null. The count comes from pinsState, which is the
 * whole pin list, while the preview and the button act only on the single pin passed in.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.local.toEntity

internal class ChatPinnedMessageContent(
    internal val canPin: Boolean,
    internal val viewModel: ChatViewModel,
    internal val pin: MessagePin,
    internal val pinsState: androidx.compose.runtime.State<List<MessagePin>>,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        // The Column's weight of 1f gives it all the width left over after the icon and the
        // optional button, so a long preview is cut off with an ellipsis instead of pushing the
        // button out of the row. For example, with three pins the title is the label followed by
        // the count in full-width parentheses.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 14.dp,
                    vertical = 6.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = "置顶消息",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Column(
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        val label = "置顶消息"
                        val pinCount = pinsState.value.size
                        // The pin count is only shown when more than one message is pinned
                        val title = "$label${
                            if (pinCount > 1) "（$pinCount）" else ""
                        }"
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                        val message = pin.message
                        val text = pin.message.text
                        Text(
                            text = if (message.moderatedAt != null) {
                                "内容已被审核隐藏"
                            } else text ?: "[${
                                messageTypeLabel(pin.message.type)
                            }]",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                )
                if (canPin) {
                    // togglePin receives the pinned message converted to its local entity form
                    // through toEntity. When canPin is false, no button is composed at all rather
                    // than shown disabled, and the weighted Column takes up that space.
                    TextButton(
                        onClick = {
                            viewModel.togglePin(pin.message.toEntity())
                        },
                        content = {
                            Text("取消置顶")
                        }
                    )
                }
            }
        )
    }
}
