/*
 * Renders one row of the chat timeline by index, as either a centered join notice or a message
 * bubble. The class holds the timeline list, the member lookup, permission flags and a set of
 * Compose state holders. Invoking it with a LazyItemScope and an index reads the current user, the
 * conversation and the voice playback state, then derives per-message flags from them. Actions
 * inside a bubble either call ChatViewModel or RedPacketViewModel directly, or write the chosen
 * message, link, contact or user into one of the shared MutableState fields.
 */
package com.telvania.chat.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.LinkCard
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.local.toApi
import com.telvania.chat.media.VoicePlaybackState

/**
 * The MutableState fields are only written here, so a caller sees those writes only if it holds
 * the same instances it passed in.
 */
internal class MessageListItemContent(
    private val items: List<ChatTimelineItem>,
    private val membersById: Map<String, ConversationMember>,
    private val privileged: Boolean,
    private val canRevokeOwn: Boolean,
    private val canViewReadReceipts: Boolean,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val canPin: Boolean,
    private val pinnedMessageIds: Set<String>,
    private val redPacketViewModel: RedPacketViewModel,
    private val meState: State<User?>,
    private val conversationState: State<Conversation?>,
    private val playbackState: State<VoicePlaybackState>,
    private val menuMessageState: MutableState<MessageEntity?>,
    private val revokeMessageState: MutableState<MessageEntity?>,
    private val pendingLinkState: MutableState<LinkCard?>,
    private val selectedContactState: MutableState<PublicUser?>,
    private val avatarPreviewState: MutableState<PublicUser?>,
    private val redPacketSenderState: MutableState<PublicUser?>,
    private val reportMessageState: MutableState<MessageEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside the bounds of items.
        when (val item = items[index]) {
            is ChatTimelineItem.JoinNoticeItem -> {
                Text(
                    text = item.notice.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
            is ChatTimelineItem.MessageItem -> {
                val message = item.message
                // With no current user the right side is null, so isMine is false for any non-null
                // senderId.
                val isMine = message.senderId == meState.value?.id
                // The API form is rebuilt only when message changes. It feeds the mention check
                // and the link, contact and red packet callbacks.
                val api = remember(message) { message.toApi() }
                // The member map is tried first. The fallback runs only when the sender is not in
                // it, and it gets an empty member list because the map lookup has already missed.
                val sender = membersById[message.senderId]?.user ?: resolveMessageSender(
                    message = message,
                    members = emptyList(),
                    me = meState.value,
                )
                // Sender names show only when the conversation type is exactly "GROUP"; a null
                // conversation hides them.
                val showSenderName = conversationState.value?.type == "GROUP"
                // For example, in a group a privileged user may revoke anyone's message, while in
                // any other conversation only one's own messages can be revoked, and only when
                // canRevokeOwn is true.
                val canRevoke = (conversationState.value?.type == "GROUP" && privileged) ||
                    (isMine && canRevokeOwn)
                val meId = meState.value?.id
                // The current user is mentioned when the message mentions everyone, or when a
                // loaded user's id is in the mention list. With no user loaded, only mentionAll
                // counts.
                val mentionedMe = api.mentionAll || meId?.let { api.mentionUserIds.contains(it) } == true
                val playback = playbackState.value

                // Playback state goes only to the bubble whose id matches the playing message, and
                // the menu opens only for the message held in menuMessageState. Each callback is
                // wrapped in remember, keyed on what it captures, so a bubble keeps the same
                // lambda instances across recompositions until those keys change.
                MessageBubble(
                    message = message,
                    sender = sender,
                    isMine = isMine,
                    showSenderName = showSenderName,
                    senderRole = membersById[message.senderId]?.role,
                    canRevoke = canRevoke,
                    meId = meId,
                    mentionedMe = mentionedMe,
                    showReadReceipt = canViewReadReceipts,
                    playback = playback.takeIf { it.messageId == message.id },
                    showMenu = menuMessageState.value?.id == message.id,
                    onLongPress = remember(message) { { menuMessageState.value = message } },
                    onDismissMenu = remember { { menuMessageState.value = null } },
                    onForward = remember(viewModel, message) { { viewModel.beginForward(message) } },
                    onReply = remember(viewModel, message) { { viewModel.startReply(message) } },
                    onShowReaders = remember(viewModel, message) { { viewModel.showReaders(message) } },
                    onDownload = remember(viewModel, message, context) { { viewModel.download(message) { file, mime -> openAttachment(context, file, mime) } } },
                    onSeekVoice = remember(viewModel) { viewModel::seekVoice },
                    onRetry = remember(viewModel, message) { { viewModel.retry(message) } },
                    onRevoke = remember(message) { { revokeMessageState.value = message } },
                    onReact = remember(viewModel, message) {
                        { emoji: String -> viewModel.react(message, emoji) }
                    },
                    onEdit = remember(viewModel, message) { { viewModel.startEdit(message) } },
                    onPlayVoice = remember(viewModel) { viewModel::toggleVoice },
                    canPin = canPin,
                    isPinned = pinnedMessageIds.contains(message.id),
                    onTogglePin = remember(viewModel, message) { { viewModel.togglePin(message) } },
                    onOpenLink = remember(api, scope, context) {
                        { link: String -> pendingLinkState.value = api.linkCard?.takeIf { it.url == link } ?: LinkCard(url = link) }
                    },
                    onOpenContact = remember(api) { { selectedContactState.value = api.contactCard } },
                    onShowAvatar = remember(sender) { { avatarPreviewState.value = sender } },
                    onOpenRedPacket = remember(api, sender, redPacketViewModel) {
                        {
                            // Records the sender in shared state, then asks RedPacketViewModel to
                            // open the packet using this message's red packet id.
                            redPacketSenderState.value = sender
                            redPacketViewModel.open(api.redPacket?.id.orEmpty())
                        }
                    },
                    onReport = remember(message) { { reportMessageState.value = message } },
                )
            }
        }
    }
}
