/*
 * Builds a conversation screen. It collects the view models' flows into State, keeps the screen's
 * own open/closed and selection state, works out permissions and deadlines from the conversation
 * and the current user's membership, and passes all of it to the top bar, the message area and the
 * composer. Most dialogs follow from nullable or boolean state: a child sets it, the matching
 * dialog near the end of ChatScreen appears, and clearing it closes the dialog. Activity-result
 * launchers are registered here and handed down, so the composer only launches them while their
 * callbacks here call the view models. Effects keep time-based state current and show each error
 * or notice in the snackbar before clearing it.
 */
package com.telvania.chat.ui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.LinkCard
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.settings.AppearanceViewModel
import com.telvania.chat.ui.theme.ChatBackground
import java.time.Instant

/**
 * A conversation: its messages (older pages on demand), the composer, the pinned message, the
 * MEGA status and hotspots, and the dialogs of its actions (forward, revoke, report, readers,
 * links, contact cards, preferences, auto-delete, background), over the chat's own background.
 */
@Composable
fun ChatScreen(
    chatId: String,
    onBack: () -> Unit,
    onNavigateToGroupInfo: (String, Boolean) -> Unit,
    onNavigateToCall: () -> Unit,
    clientConfig: ClientConfig,
    viewModel: ChatViewModel = hiltViewModel(),
    redPacketViewModel: RedPacketViewModel = hiltViewModel(),
    appearanceViewModel: AppearanceViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    val conversation = viewModel.conversation.collectAsStateWithLifecycle()
    val messages = viewModel.messages.collectAsStateWithLifecycle()
    // remember(viewModel) keeps the same wrapper flow across recompositions, so collecting it
    // doesn't restart each time; an empty list shows until the first value arrives.
    val chronological = remember(viewModel) { ReversedMessagesFlow(viewModel.messages) }.collectAsStateWithLifecycle(emptyList())
    val joinNotices = viewModel.joinNotices.collectAsStateWithLifecycle()
    val hotspots = viewModel.hotspots.collectAsStateWithLifecycle()
    val hotspotWindowSeconds = viewModel.hotspotWindowSeconds.collectAsStateWithLifecycle()
    val megaSyncState = viewModel.megaSyncState.collectAsStateWithLifecycle()
    val historySyncing = viewModel.historySyncing.collectAsStateWithLifecycle()
    val messageSyncing = viewModel.messageSyncing.collectAsStateWithLifecycle()
    val hasMore = viewModel.hasMore.collectAsStateWithLifecycle()
    val localPrunedSeq = viewModel.localPrunedSeq.collectAsStateWithLifecycle()
    val busy = viewModel.busy.collectAsStateWithLifecycle()
    val me = viewModel.me.collectAsStateWithLifecycle()
    val playback = viewModel.playback.collectAsStateWithLifecycle()
    val voice = viewModel.voiceState.collectAsStateWithLifecycle()
    val pins = viewModel.pins.collectAsStateWithLifecycle()
    val readers = viewModel.readers.collectAsStateWithLifecycle()
    val composer = viewModel.composer.collectAsStateWithLifecycle()
    val mediaPreparing = viewModel.mediaPreparing.collectAsStateWithLifecycle()
    val forwarding = viewModel.forwarding.collectAsStateWithLifecycle()
    val forwardTargets = viewModel.forwardTargets.collectAsStateWithLifecycle()
    val conversations = viewModel.conversations.collectAsStateWithLifecycle()
    val contacts = viewModel.contacts.collectAsStateWithLifecycle()
    val contactRelationsKnown = viewModel.contactRelationsKnown.collectAsStateWithLifecycle()
    val contactActionBusy = viewModel.contactActionBusy.collectAsStateWithLifecycle()
    val typingUsers = viewModel.typingUsers.collectAsStateWithLifecycle()
    val slowModeUntil = viewModel.slowModeUntil.collectAsStateWithLifecycle()
    val reporting = viewModel.reporting.collectAsStateWithLifecycle()
    val error = viewModel.error.collectAsStateWithLifecycle()
    val notice = viewModel.notice.collectAsStateWithLifecycle()
    val appearanceState = appearanceViewModel.state.collectAsStateWithLifecycle()
    val appearanceBusy = appearanceViewModel.busy.collectAsStateWithLifecycle()
    val appearanceError = appearanceViewModel.error.collectAsStateWithLifecycle()

    // rememberSaveable keeps the draft text and the first-scroll flag across activity recreation.
    // The plain remember states below, such as open dialogs, are lost then.
    val text = rememberSaveable { mutableStateOf("") }
    val previousEditingId = remember { mutableStateOf<String?>(null) }
    val initialScrollPending = rememberSaveable { mutableStateOf(true) }
    val emojiOpen = remember { mutableStateOf(false) }
    val composerActionsOpen = remember { mutableStateOf(false) }
    val preferencesOpen = remember { mutableStateOf(false) }
    val autoDeleteOpen = remember { mutableStateOf(false) }
    val backgroundOpen = remember { mutableStateOf(false) }
    val contactOpen = remember { mutableStateOf(false) }
    val linkOpen = remember { mutableStateOf(false) }
    val redPacketCreateOpen = remember { mutableStateOf(false) }
    val mentionOpen = remember { mutableStateOf(false) }
    val menuMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val revokeMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val reportMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val pendingLink = remember { mutableStateOf<LinkCard?>(null) }
    val selectedContact = remember { mutableStateOf<PublicUser?>(null) }
    val avatarPreview = remember { mutableStateOf<PublicUser?>(null) }
    val redPacketSender = remember { mutableStateOf<PublicUser?>(null) }
    val pendingCallType = remember { mutableStateOf<String?>(null) }
    // Effects move these clocks forward so that coolingDown and muted recompute when a deadline
    // passes, not only when some other state changes.
    val cooldownNow = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val muteNow = remember { mutableLongStateOf(System.currentTimeMillis()) }

    val current = conversation.value
    val group = current?.type == "GROUP"
    // Members are keyed by user id; if an id appears twice, the last member wins.
    val membersById = current?.members.orEmpty().associateBy { it.user.id }
    // This is null before me is known or when the user isn't a member, which makes privileged
    // false.
    val myMembership = membersById[me.value?.id]
    val privileged = myMembership?.role == "OWNER" || myMembership?.role == "ADMIN"
    // Group policies hold ordinary members only; owners and admins may do all of it.
    val allowed = { policy: Boolean -> !group || privileged || policy }
    // The peer is the first member who isn't me. It is null outside direct chats and before the
    // conversation loads.
    val directPeer = current?.takeIf { it.type == "DIRECT" }?.members?.firstOrNull { it.user.id != me.value?.id }?.user
    // group can only be true when current is non-null, so current is used without ?. here.
    // Receipts in groups need the feature on, and when it is admins-only, owner or admin rights.
    val canViewReadReceipts = !group || (current.readReceiptsEnabled && (!current.readReceiptsAdminsOnly || privileged))
    val canPin = !group || privileged
    val pinnedMessageIds = pins.value.map { it.message.id }.toSet()
    // Messages and join notices are merged into one timeline; the key of its last item drives the
    // auto-scroll effect.
    val chatTimeline = buildChatTimeline(chronological.value, joinNotices.value)
    // The later of the deadline this device learnt (a send, a 429) and the one the server keeps.
    val nextMessageAt = listOfNotNull(slowModeUntil.value, myMembership?.nextMessageAt)
        .maxByOrNull { epochMillisOrNull(it) ?: Long.MIN_VALUE }
    // A missing or unparseable deadline counts as 0, so it never starts a cooldown.
    val coolingDown = (epochMillisOrNull(nextMessageAt) ?: 0L) > cooldownNow.longValue
    // Owners and admins never count as muted here, whatever mutedUntil holds.
    val muted = group && !privileged && (epochMillisOrNull(myMembership?.mutedUntil) ?: 0L) > muteNow.longValue
    // The inputs are the conversation type, whether it has loaded, whether contact relations are
    // known, the peer's id and the set of my contacts' ids.
    val canSendDirect = canSendDirectMessage(
        current?.type, current != null, contactRelationsKnown.value, directPeer?.id, contacts.value.map { it.user.id }.toSet(),
    )
    // A typing user missing from the member list shows as the raw id; a blank display name falls
    // back to the username.
    val typingNames = typingUsers.value.map { id ->
        membersById[id]?.user?.let { it.displayName.ifBlank { it.username } } ?: id
    }

    // The system pickers and permission prompts the composer starts, and what their answers send.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.sendAttachment(it, image = true) } }
    // Each picker callback ignores a null uri, which is what a cancelled picker returns.
    val videoMessagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.sendVideo(it) } }
    val videoFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.sendVideo(it, asFile = true) } }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::sendAudio) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { viewModel.sendAttachment(it, image = false) } }
    // The imported background is stored for this chatId only.
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { appearanceViewModel.importCustomBackground(it, chatId) }
    }
    // This finishes the microphone tap from the composer: recording starts only if the user
    // allowed it.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording()
    }
    // The callback reads and clears the waiting call type whatever the outcome, so a later result
    // can't start an old call. An empty map, as from a cancelled prompt, or any single denial
    // starts nothing.
    val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val type = pendingCallType.value
        pendingCallType.value = null
        if (type != null && results.isNotEmpty() && results.values.all { it }) {
            viewModel.startCall(type)
            onNavigateToCall()
        }
    }

    // The effect is keyed by the newest item's key, so it runs when something arrives at the end;
    // loading older pages leaves that key unchanged.
    LaunchedEffect(chatTimeline.lastOrNull()?.key) { scrollToLatest(chatTimeline, listState, viewModel, hasMore, initialScrollPending) }
    // The effect runs when an edit starts, switches to another message or ends.
    LaunchedEffect(composer.value.editing?.id) { syncEditingText(composer, previousEditingId, text) }
    // The effect is keyed by type, so it runs once when the conversation first loads and again if
    // the type changes.
    LaunchedEffect(current?.type) { loadContactRelationsIfDirect(viewModel, conversation) }
    LaunchedEffect(selectedContact.value) { loadContactRelationsIfSelected(viewModel, selectedContact) }
    // Hotspots are refreshed whenever the delivery mode changes to MEGA; other modes do nothing.
    LaunchedEffect(current?.deliveryMode) { if (current?.deliveryMode == "MEGA") viewModel.refreshHotspots() }
    // Compose restarts this effect whenever the combined deadline changes, so an old timer never
    // drives the clock.
    LaunchedEffect(nextMessageAt) { keepCooldownRunning(nextMessageAt, cooldownNow) }
    // This restarts with each new mute deadline, including when a mute is lifted and the value
    // becomes null.
    LaunchedEffect(myMembership?.mutedUntil) { keepMuteClockRunning(myMembership?.mutedUntil, muteNow) }
    // Errors from the chat and appearance view models each have their own effect, so one doesn't
    // cancel the other's snackbar.
    LaunchedEffect(error.value) { showChatError(error, snackbar, viewModel) }
    LaunchedEffect(appearanceError.value) { appearanceErrorEffect(appearanceError, snackbar, appearanceViewModel) }
    LaunchedEffect(notice.value) {
        // Cleared once the snackbar is gone: clearing it first would restart this effect and
        // dismiss the snackbar at once.
        notice.value?.let {
            snackbar.showSnackbar(it)
            viewModel.clearNotice()
        }
    }
    // This follows the same show-then-clear pattern as the notice above, for recorder errors.
    LaunchedEffect(voice.value.error) {
        voice.value.error?.let {
            snackbar.showSnackbar(it)
            viewModel.clearRecordingError()
        }
    }
    // Playback errors are cleared through clearVoiceError, a different call from the recorder's.
    LaunchedEffect(playback.value.error) {
        playback.value.error?.let {
            snackbar.showSnackbar(it)
            viewModel.clearVoiceError()
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The background is drawn first, so the transparent Scaffold above shows it.
        ChatBackground(
            appearanceState.value.backgroundFor(chatId),
            Modifier.matchParentSize(),
            onError = ReloadAppearanceReference(appearanceViewModel),
        )
        // A transparent container keeps the Scaffold from hiding the chat background.
        Scaffold(
            containerColor = Color.Transparent,
            // The content classes are called in lambdas: Compose calls a lambda passed to it with its
            // own composer, which a class instance given as the lambda doesn't take.
            topBar = { ChatTopBarContent(onNavigateToGroupInfo, chatId, conversation, me, typingNames, directPeer, onBack, preferencesOpen)() },
            snackbarHost = { ChatSnackbarContent(snackbar)() },
        ) { padding ->
            ChatScreenPaddingContent(
                listState, conversation, hotspots, hotspotWindowSeconds, megaSyncState, historySyncing, viewModel, hasMore,
                messages, localPrunedSeq, busy, chatTimeline, me, membersById, privileged,
                canRevokeOwn = allowed(current?.memberMessageDeleteEnabled != false),
                canViewReadReceipts = canViewReadReceipts,
                playback = playback,
                context = context,
                canPin = canPin,
                pinnedMessageIds = pinnedMessageIds,
                redPacketViewModel = redPacketViewModel,
                pins = pins,
                messageSyncing = messageSyncing,
                menuMessage = menuMessage,
                revokeMessage = revokeMessage,
                pendingLink = pendingLink,
                selectedContact = selectedContact,
                avatarPreview = avatarPreview,
                redPacketSender = redPacketSender,
                reportMessage = reportMessage,
                coolingDown = coolingDown,
                canSendDirect = canSendDirect,
                muted = muted,
                myMembership = myMembership,
                allMuted = group && !privileged && current.allMuted,
                mediaPreparing = mediaPreparing,
                nextMessageAt = nextMessageAt,
                composer = composer,
                directPeer = directPeer,
                contactActionBusy = contactActionBusy,
                voice = voice,
                text = text,
                emojiOpen = emojiOpen,
                canSendLinks = allowed(current?.linkMessagesEnabled != false),
                keyboardController = keyboardController,
                composerActionsOpen = composerActionsOpen,
                canUpload = clientConfig.isEnabled(ClientFeatures.ATTACHMENTS_UPLOAD),
                canSendPhotos = allowed(current?.photoMessagesEnabled != false),
                imagePicker = imagePicker,
                canSendVideos = allowed(current?.videoMessagesEnabled != false),
                videoMessagePicker = videoMessagePicker,
                canSendVideoFiles = allowed(current?.videoFileMessagesEnabled != false),
                videoFilePicker = videoFilePicker,
                canSendFiles = allowed(current?.fileMessagesEnabled != false),
                audioPicker = audioPicker,
                filePicker = filePicker,
                canSendContactCards = allowed(current?.contactCardsEnabled != false),
                canSendVoices = allowed(current?.voiceMessagesEnabled != false),
                microphonePermission = microphonePermission,
                canCreateCall = !group && current != null && clientConfig.isEnabled(ClientFeatures.CALLS_CREATE),
                pendingCallType = pendingCallType,
                onCall = onNavigateToCall,
                callPermissions = callPermissions,
                canCreateRedPacket = current != null && clientConfig.isEnabled(ClientFeatures.RED_PACKETS_CREATE),
                contactOpen = contactOpen,
                linkOpen = linkOpen,
                redPacketCreateOpen = redPacketCreateOpen,
                mentionOpen = mentionOpen,
            )(padding)
        }
    }

    // The forward dialog is open while forwarding is non-null; both dismissing it and the cancel
    // button go through the view model.
    forwarding.value?.let {
        AlertDialog(
            onDismissRequest = cancelForwardAction(viewModel),
            title = { Text("转发到") },
            text = { ConversationList(conversations, viewModel, forwardTargets, me)() },
            confirmButton = { ForwardBarSendButton(viewModel, forwardTargets)() },
            dismissButton = { ForwardBarCancelButton(viewModel)() },
        )
    }
    // The confirm button clears the dialog state before revoke, so the dialog closes whatever the
    // call does.
    revokeMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { revokeMessage.value = null },
            title = { Text("撤回消息") },
            text = { Text("撤回后，会话中的所有人都将看不到这条消息。") },
            confirmButton = {
                TextButton(onClick = {
                    revokeMessage.value = null
                    viewModel.revoke(message)
                }) { Text("撤回") }
            },
            dismissButton = { TextButton(onClick = { revokeMessage.value = null }) { Text("取消") } },
        )
    }
    // The report dialog has its own composable because it keeps local category and description
    // state.
    reportMessage.value?.let { message -> ReportDialog(message, viewModel, reporting, reportMessage) }
    // The dialog stays open while readers is non-null; dismissReaders clears it in the view model.
    readers.value?.let { list ->
        AlertDialog(
            onDismissRequest = viewModel::dismissReaders,
            title = { Text("已读成员") },
            text = { ReadReceiptsContent(list) },
            confirmButton = { TextButton(onClick = viewModel::dismissReaders) { Text("关闭") } },
        )
    }
    // An internal link may open without any dialog; see LinkDialog.
    pendingLink.value?.let { card -> LinkDialog(card, pendingLink) }
    selectedContact.value?.let { user -> ContactDialog(user, me.value?.id, viewModel, contacts, contactActionBusy, selectedContact) }
    // A blank display name falls back to the username, both in the title and for the avatar.
    avatarPreview.value?.let { user ->
        val name = user.displayName.ifBlank { user.username }
        AlertDialog(
            onDismissRequest = { avatarPreview.value = null },
            title = { Text(name) },
            text = { Avatar(name, 160.dp, user.avatarUrl) },
            confirmButton = { TextButton(onClick = { avatarPreview.value = null }) { Text("关闭") } },
        )
    }
    // There is no confirm button: choosing a member in the list does the work and can close the
    // dialog.
    if (mentionOpen.value) {
        AlertDialog(
            onDismissRequest = { mentionOpen.value = false },
            title = { Text("选择提醒的人") },
            text = { MentionMemberList(conversation, me, text, viewModel, mentionOpen) },
            confirmButton = {},
            dismissButton = { MentionCloseButton(mentionOpen) },
        )
    }
    // Opening and closing both go through setContactOpen, the same path the composer's
    // contact-card action uses.
    if (contactOpen.value) {
        AlertDialog(
            onDismissRequest = { setContactOpen(contactOpen, false) },
            title = { Text("发送名片") },
            text = { Text("把你的个人名片发送到这个会话？") },
            confirmButton = { SendContactButton(viewModel, contactOpen) },
            dismissButton = { CloseContactButton(contactOpen) },
        )
    }
    // Each opening starts SendLinkDialog with empty fields, because its state lives inside it.
    if (linkOpen.value) SendLinkDialog(viewModel, linkOpen)
    // This is composed on every pass; what it shows depends on the states passed in.
    RedPacketDialogs(redPacketViewModel, redPacketCreateOpen, redPacketSender, me.value, snackbar)
    // It needs a loaded conversation. Its buttons open the auto-delete and background dialogs
    // below through the shared flags.
    if (preferencesOpen.value && current != null) {
        AlertDialog(
            onDismissRequest = { preferencesOpen.value = false },
            title = { Text("聊天设置") },
            text = {
                ChatScreenSettingsContent(
                    current = current,
                    canInviteMembers = group && (privileged || current.memberInviteEnabled),
                    openGroup = onNavigateToGroupInfo,
                    conversationId = chatId,
                    canManageAutoDelete = !group || privileged,
                    viewModel = viewModel,
                    preferencesOpen = preferencesOpen,
                    autoDeleteOpen = autoDeleteOpen,
                    backgroundOpen = backgroundOpen,
                    inviteButtonContent = { Text("邀请成员") },
                    groupButtonContent = { Text("群聊信息") },
                    autoDeleteButtonContent = { Text("消息自动删除") },
                    backgroundButtonContent = { Text("聊天背景") },
                )
            },
            confirmButton = { PreferencesButton(preferencesOpen)() },
        )
    }
    // Needs a loaded conversation, since the label is built from its current auto-delete values.
    if (autoDeleteOpen.value && current != null) {
        AlertDialog(
            onDismissRequest = { autoDeleteOpen.value = false },
            title = { Text("消息自动删除") },
            text = { AutoDeleteOptionsContent(autoDeleteLabel(current), AUTO_DELETE_OPTIONS, viewModel, autoDeleteOpen, busy) },
            confirmButton = { AutoDeleteCloseButton(autoDeleteOpen) },
        )
    }
    // The background dialog edits appearance state for this chatId only, through the appearance
    // view model.
    if (backgroundOpen.value) {
        AlertDialog(
            onDismissRequest = { setBackgroundOpen(backgroundOpen, false) },
            title = { Text("聊天背景") },
            text = {
                BackgroundSettings(
                    appearanceViewModel,
                    chatId,
                    appearanceState.value.backgroundFor(chatId),
                    backgroundPicker,
                    appearanceBusy,
                    appearanceState,
                )
            },
            confirmButton = { BackgroundDoneButton(backgroundOpen) },
        )
    }
}

/**
 * Returns null for null or for anything Instant.parse rejects.
 */
private fun epochMillisOrNull(value: String?): Long? = value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * The per-chat choices of auto-delete (label, mode, seconds): back to the global default, off, or
 * a period; the seconds count only for CUSTOM.
 */
private val AUTO_DELETE_OPTIONS = listOf(
    Triple("跟随全局设置", "DEFAULT", 0L),
    Triple("关闭", "OFF", 0L),
    Triple("1 小时", "CUSTOM", 3_600L),
    Triple("24 小时", "CUSTOM", 86_400L),
    Triple("7 天", "CUSTOM", 604_800L),
    Triple("30 天", "CUSTOM", 2_592_000L),
)

/**
 * A null period reads as off.
 */
private fun autoDeleteLabel(conversation: Conversation): String {
    val seconds = conversation.autoDeleteAfterSeconds
    // Only CUSTOM options are matched by seconds. For example, 86400 gives the 24-hour label,
    // while 5000 matches nothing and is shown as a raw count of seconds.
    val period = if (seconds == null) "关闭" else AUTO_DELETE_OPTIONS.firstOrNull { it.third == seconds && it.second == "CUSTOM" }?.first ?: "$seconds 秒"
    // When the chat doesn't override the setting, the period is shown wrapped in the follow-global
    // label.
    return if (conversation.autoDeleteOverridden) period else "跟随全局设置（$period）"
}

/**
 * The code in each pair is what report sends; the label is only what the chip shows.
 */
private val REPORT_CATEGORIES = listOf("SPAM" to "垃圾广告", "ABUSE" to "辱骂骚扰", "ILLEGAL" to "违法违规", "PRIVACY" to "侵犯隐私", "OTHER" to "其他")

@Composable
private fun ReportDialog(message: MessageEntity, viewModel: ChatViewModel, reporting: State<Boolean>, reportMessage: MutableState<MessageEntity?>) {
    // This state lives inside the dialog: each time the dialog opens it starts at SPAM with an
    // empty description.
    var category by remember { mutableStateOf("SPAM") }
    var description by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { reportMessage.value = null },
        title = { Text("举报消息") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Five categories in rows of three give two rows, of 3 and 2 chips.
                REPORT_CATEGORIES.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { (code, label) ->
                            FilterChip(selected = category == code, onClick = { category = code }, label = { Text(label) })
                        }
                    }
                }
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("举报说明") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.report(message, category, description) { reportMessage.value = null } },
                enabled = !reporting.value && description.isNotBlank(),
            ) { Text("提交") }
        },
        dismissButton = { TextButton(onClick = { reportMessage.value = null }) { Text("取消") } },
    )
}

/** A tapped link: the app's own hosts open at once, any other after the user confirms it. */
@Composable
private fun LinkDialog(card: LinkCard, pendingLink: MutableState<LinkCard?>) {
    // The pending link is cleared before the activity starts, so the dialog closes even when no
    // app can open the URL.
    val context = LocalContext.current
    val open = {
        pendingLink.value = null
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that may not be an
            // Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(card.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Nothing on the device opens web links.
        }
    }
    // Internal links skip the dialog: the effect opens each card once, and the return draws
    // nothing.
    if (MessageRules.isInternalHttpUrl(card.url, "https://chat.example")) {
        LaunchedEffect(card) { open() }
        return
    }
    AlertDialog(
        onDismissRequest = { pendingLink.value = null },
        title = { Text("打开外部链接") },
        text = {
            Column {
                // A blank title is left out, so only the URL shows.
                if (card.title.isNotBlank()) Text(card.title, style = MaterialTheme.typography.titleSmall)
                Text(card.url, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = open) { Text("打开") } },
        dismissButton = { TextButton(onClick = { pendingLink.value = null }) { Text("取消") } },
    )
}

@Composable
private fun SendLinkDialog(viewModel: ChatViewModel, linkOpen: MutableState<Boolean>) {
    // Send is enabled only when both fields are filled; the dialog closes only through the view
    // model's success callback.
    var url by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { linkOpen.value = false },
        title = { Text("发送链接卡片") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("链接地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("链接标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.sendLink(url, title) { linkOpen.value = false } }, enabled = url.isNotBlank() && title.isNotBlank()) { Text("发送") }
        },
        dismissButton = { TextButton(onClick = { linkOpen.value = false }) { Text("取消") } },
    )
}

/** A contact card or member profile: who it is and the friend request to them. */
@Composable
private fun ContactDialog(
    user: PublicUser,
    meId: String?,
    viewModel: ChatViewModel,
    contacts: State<List<Contact>>,
    busy: State<Boolean>,
    selectedContact: MutableState<PublicUser?>,
) {
    // These are collected inside the dialog, so its button follows relation changes while it is
    // open.
    val known by viewModel.contactRelationsKnown.collectAsStateWithLifecycle()
    val outgoing by viewModel.outgoingFriendRequests.collectAsStateWithLifecycle()
    val incoming by viewModel.incomingFriendRequests.collectAsStateWithLifecycle()
    val name = user.displayName.ifBlank { user.username }
    AlertDialog(
        onDismissRequest = { selectedContact.value = null },
        title = { Text("联系人名片") },
        text = {
            Row {
                Avatar(name, 48.dp, user.avatarUrl)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(name, style = MaterialTheme.typography.titleMedium)
                    Text("@${user.username}", style = MaterialTheme.typography.bodySmall)
                    Text("ID：${user.displayUserId}", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            val received = incoming.firstOrNull { it.sender.id == user.id && it.status == "PENDING" }
            when {
                user.id == meId || !known -> Unit
                contacts.value.any { it.user.id == user.id } -> Text("已是好友", Modifier.padding(12.dp))
                received != null -> TextButton(onClick = { viewModel.acceptFriendRequest(received.id) }, enabled = !busy.value) { Text("接受好友申请") }
                outgoing.any { it.receiver.id == user.id && it.status == "PENDING" } -> Text("已发送申请", Modifier.padding(12.dp))
                else -> TextButton(onClick = { viewModel.sendFriendRequest(user.id) }, enabled = !busy.value) { Text("添加好友") }
            }
        },
        dismissButton = { TextButton(onClick = { selectedContact.value = null }) { Text("关闭") } },
    )
}
