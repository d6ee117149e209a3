/*
 * Lays out the chat screen body inside the padding it is given. From top to bottom it shows an
 * optional pinned-message banner, a small syncing row, a lazy message list and the composer bar.
 * Values wrapped in State are read inside invoke, so recomposition picks up their changes. Plain
 * Boolean, list and map fields are fixed when the object is built and change only when a new
 * instance is made. MutableState holders are passed down unchanged, so child composables that
 * write to them (menus, dialogs, pickers) update state owned by whoever built this object.
 */
package com.telvania.chat.ui.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.LinkCard
import com.telvania.chat.data.api.MessageHotspot
import com.telvania.chat.data.api.MessagePin
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.User
import com.telvania.chat.data.local.MegaSyncStateEntity
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.media.VoicePlaybackState
import com.telvania.chat.media.VoiceRecordingState

/**
 * Implements the composable function type (PaddingValues) -> Unit, so an instance can be handed to
 * any slot that expects such a content lambda. Its only behaviour is choosing which child
 * composables to emit and passing its fields to them.
 */
internal class ChatScreenPaddingContent(
    private val listState: LazyListState,
    private val conversation: State<Conversation?>,
    private val hotspots: State<List<MessageHotspot>>,
    private val hotspotWindowSeconds: State<Long>,
    private val megaSyncState: State<MegaSyncStateEntity?>,
    private val historySyncing: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val hasMore: State<Boolean>,
    private val messages: State<List<MessageEntity>>,
    private val localPrunedSeq: State<Long>,
    private val busy: State<Boolean>,
    private val chatTimeline: List<ChatTimelineItem>,
    private val me: State<User?>,
    private val membersById: Map<String, ConversationMember>,
    private val privileged: Boolean,
    private val canRevokeOwn: Boolean,
    private val canViewReadReceipts: Boolean,
    private val playback: State<VoicePlaybackState>,
    private val context: Context,
    private val canPin: Boolean,
    private val pinnedMessageIds: Set<String>,
    private val redPacketViewModel: RedPacketViewModel,
    private val pins: State<List<MessagePin>>,
    private val messageSyncing: State<Boolean>,
    private val menuMessage: MutableState<MessageEntity?>,
    private val revokeMessage: MutableState<MessageEntity?>,
    private val pendingLink: MutableState<LinkCard?>,
    private val selectedContact: MutableState<PublicUser?>,
    private val avatarPreview: MutableState<PublicUser?>,
    private val redPacketSender: MutableState<PublicUser?>,
    private val reportMessage: MutableState<MessageEntity?>,
    private val coolingDown: Boolean,
    private val canSendDirect: Boolean,
    private val muted: Boolean,
    private val myMembership: ConversationMember?,
    private val allMuted: Boolean,
    private val mediaPreparing: State<Boolean>,
    private val nextMessageAt: String?,
    private val composer: State<ComposerState>,
    private val directPeer: PublicUser?,
    private val contactActionBusy: State<Boolean>,
    private val voice: State<VoiceRecordingState?>,
    private val text: MutableState<String>,
    private val emojiOpen: MutableState<Boolean>,
    private val canSendLinks: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val composerActionsOpen: MutableState<Boolean>,
    private val canUpload: Boolean,
    private val canSendPhotos: Boolean,
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val canSendVideos: Boolean,
    private val videoMessagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val canSendVideoFiles: Boolean,
    private val videoFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val canSendFiles: Boolean,
    private val audioPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val canSendContactCards: Boolean,
    private val canSendVoices: Boolean,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val canCreateCall: Boolean,
    private val pendingCallType: MutableState<String?>,
    private val onCall: () -> Unit,
    private val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val canCreateRedPacket: Boolean,
    private val contactOpen: MutableState<Boolean>,
    private val linkOpen: MutableState<Boolean>,
    private val redPacketCreateOpen: MutableState<Boolean>,
    private val mentionOpen: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    // Builds a Column whose children run in a fixed order: pinned banner, syncing row, message
    // list, then composer. The list's weight makes it absorb every change in available height.
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Only the first pin is shown; an empty pin list gives null and no banner. The full list
        // still goes to the banner as pinsState.
        val pin = pins.value.firstOrNull()
        // The given padding is applied before imePadding, so the outer insets and the keyboard
        // inset add up instead of replacing each other.
        Column(Modifier.fillMaxSize().padding(padding).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            pin?.let {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                    // The child is built and then called at once with the trailing ().
                    // MessageListItemContent and ChatMegaStatusItem below follow the same pattern.
                    ChatPinnedMessageContent(canPin = canPin, viewModel = viewModel, pin = pin, pinsState = pins)()
                }
            }
            // 会话级同步状态：正在同步且还没有任何消息时显示。
            if (messageSyncing.value && messages.value.isEmpty()) {
                // The row spans the full width, with the spinner and label centred horizontally
                // and aligned vertically.
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner is kept at 16dp with a 2dp stroke so it fits beside small body
                    // text.
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("正在同步消息…", Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // weight(1f) gives the list all height left between the banner rows and the composer,
            // so the composer stays at the bottom while the list shrinks.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reading the state once into a local lets the null check and the "MEGA"
                // comparison apply to the same value that is passed to the item.
                val currentConversation = conversation.value
                // The mode must equal "MEGA" exactly. A null conversation gives null here, so the
                // status item is skipped.
                if (currentConversation?.deliveryMode == "MEGA") {
                    // A fixed key keeps this header's identity stable as timeline items are added
                    // or removed below it.
                    item(key = "mega-status") {
                        // The item's LazyItemScope is passed on as this, so the child can use
                        // item-scoped modifiers.
                        ChatMegaStatusItem(currentConversation, viewModel, hotspots, hotspotWindowSeconds, megaSyncState, historySyncing)(this)
                    }
                }
                // A null conversation, a null announcement or a blank one all skip the banner. The
                // banner itself gets the whole conversation state, not the extracted string.
                val currentAnnouncement = conversation.value?.announcement
                if (!currentAnnouncement.isNullOrBlank()) {
                    item(key = "announcement") { AnnouncementBanner(conversation) }
                }
                // 历史分页只跟随是否还有更多与远端水位；正在发送的本地消息（seq <= 0）不计入。
                if (hasMore.value && (messages.value.any { it.seq > 0L } || localPrunedSeq.value > 0L)) {
                    // For example, with hasMore true, messages only at seq 0 and -1, and
                    // localPrunedSeq 0, no loader is shown. One message at seq 5, or any pruned
                    // seq above zero, brings the loader back.
                    item(key = "older") { OlderMessagesLoader(viewModel, busy) }
                }
                // Keys come from each timeline item and must be unique within the list, because
                // LazyColumn rejects duplicate keys. contentType gives all join notices one bucket
                // and groups messages by their type string, so Compose reuses compositions only
                // between items of the same kind. The item lambda passes the index and the whole
                // timeline, not the item itself.
                items(
                    count = chatTimeline.size,
                    key = { chatTimeline[it].key },
                    contentType = { when (val item = chatTimeline[it]) { is ChatTimelineItem.JoinNoticeItem -> "join-notice"; is ChatTimelineItem.MessageItem -> item.message.type } },
                ) { index ->
                    MessageListItemContent(chatTimeline, membersById, privileged, canRevokeOwn, canViewReadReceipts, viewModel, context, canPin, pinnedMessageIds, redPacketViewModel, me, conversation, playback, menuMessage, revokeMessage, pendingLink, selectedContact, avatarPreview, redPacketSender, reportMessage)(this, index)
                }
            }

            // Bottom composer; the IME padding on the surrounding column keeps it above the keyboard.
            Surface(color = MaterialTheme.colorScheme.surfaceVariant, shadowElevation = 0.dp) {
                // Every flag, state holder, picker launcher and callback is forwarded by name.
                // This class makes no decisions about what the composer allows.
                ChatComposerBar(
                    coolingDown = coolingDown,
                    canSendDirect = canSendDirect,
                    muted = muted,
                    myMembership = myMembership,
                    allMuted = allMuted,
                    viewModel = viewModel,
                    mediaPreparing = mediaPreparing,
                    conversation = conversation,
                    nextMessageAt = nextMessageAt,
                    composer = composer,
                    directPeer = directPeer,
                    contactActionBusy = contactActionBusy,
                    voice = voice,
                    text = text,
                    emojiOpen = emojiOpen,
                    canSendLinks = canSendLinks,
                    keyboardController = keyboardController,
                    composerActionsOpen = composerActionsOpen,
                    canUpload = canUpload,
                    canSendPhotos = canSendPhotos,
                    imagePicker = imagePicker,
                    canSendVideos = canSendVideos,
                    videoMessagePicker = videoMessagePicker,
                    canSendVideoFiles = canSendVideoFiles,
                    videoFilePicker = videoFilePicker,
                    canSendFiles = canSendFiles,
                    audioPicker = audioPicker,
                    filePicker = filePicker,
                    canSendContactCards = canSendContactCards,
                    canSendVoices = canSendVoices,
                    context = context,
                    microphonePermission = microphonePermission,
                    canCreateCall = canCreateCall,
                    pendingCallType = pendingCallType,
                    onCall = onCall,
                    callPermissions = callPermissions,
                    canCreateRedPacket = canCreateRedPacket,
                    privileged = privileged,
                    contactOpen = contactOpen,
                    linkOpen = linkOpen,
                    redPacketCreateOpen = redPacketCreateOpen,
                    mentionOpen = mentionOpen,
                )
            }
        }

    }
}
