/*
 * Picks what sits at the bottom of a chat and, in the composer case, turns taps into view-model
 * calls, picker launches or changes to state that the caller owns. ChatComposerBar tests the
 * blocking conditions in a fixed order and shows only the first one that holds: a notice, the
 * friend-request row, the voice bar, or else the composer. The composer keeps its own
 * TextFieldValue in step with the caller's text, passes each real edit to the view model, and lets
 * only one of the emoji row and the action panel be open after a tap. Actions that need a
 * permission check it on tap and otherwise only launch the caller's permission prompt. For calls,
 * the requested type waits in pendingCallType until the caller's result callback reads it.
 */
package com.telvania.chat.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContactPage
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.ConversationMember
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.media.VoiceRecordingPhase
import com.telvania.chat.media.VoiceRecordingState
import com.telvania.chat.ui.formatTime
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The bottom of the chat: why nothing can be sent (a dissolved group, a direct chat with someone
 * who isn't a contact yet, a mute), the voice recorder while it runs, or the composer with its
 * reply or edit line, slow-mode countdown, emoji row and the panel of other things to send.
 */
@Composable
internal fun ChatComposerBar(
    coolingDown: Boolean,
    canSendDirect: Boolean,
    muted: Boolean,
    myMembership: ConversationMember?,
    allMuted: Boolean,
    viewModel: ChatViewModel,
    mediaPreparing: State<Boolean>,
    conversation: State<Conversation?>,
    nextMessageAt: String?,
    composer: State<ComposerState>,
    directPeer: PublicUser?,
    contactActionBusy: State<Boolean>,
    voice: State<VoiceRecordingState?>,
    text: MutableState<String>,
    emojiOpen: MutableState<Boolean>,
    canSendLinks: Boolean,
    keyboardController: SoftwareKeyboardController?,
    composerActionsOpen: MutableState<Boolean>,
    canUpload: Boolean,
    canSendPhotos: Boolean,
    imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    canSendVideos: Boolean,
    videoMessagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    canSendVideoFiles: Boolean,
    videoFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    canSendFiles: Boolean,
    audioPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    canSendContactCards: Boolean,
    canSendVoices: Boolean,
    context: Context,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    canCreateCall: Boolean,
    pendingCallType: MutableState<String?>,
    onCall: () -> Unit,
    callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    canCreateRedPacket: Boolean,
    privileged: Boolean,
    contactOpen: MutableState<Boolean>,
    linkOpen: MutableState<Boolean>,
    redPacketCreateOpen: MutableState<Boolean>,
    mentionOpen: MutableState<Boolean>,
) {
    // Both are read as State, so a change in either recomposes this bar.
    val current = conversation.value
    val recording = voice.value
    val padded = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)
    // The order matters: a dissolved group hides everything, then comes the friend gate, then the
    // group-wide mute before the personal mute. A running recording replaces the composer only
    // when none of these block sending, so a muted member with an active recording sees the mute
    // notice, not the voice bar.
    when {
        current?.dissolvedAt != null -> Notice("该群聊已解散，无法继续发送消息", padded)
        !canSendDirect -> FriendRequired(viewModel, directPeer, contactActionBusy, padded)
        allMuted -> Notice("群主已开启全员禁言，普通成员暂时不能发送消息", padded)
        muted -> Notice("你已被禁言至 ${formatTime(myMembership?.mutedUntil)}", padded)
        // A recording state left at IDLE counts as none and falls through to the composer.
        recording != null && recording.phase != VoiceRecordingPhase.IDLE -> VoiceBar(recording, viewModel, mediaPreparing, padded)
        else -> Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            // Draws nothing unless a reply or an edit is in progress.
            ComposerContext(composer.value, viewModel)
            if (coolingDown) CooldownLine(nextMessageAt)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Hiding the keyboard makes room for the panel, and the emoji row is closed so the
                // two never show together after this tap.
                IconButton(onClick = {
                    keyboardController?.hide()
                    composerActionsOpen.value = !composerActionsOpen.value
                    emojiOpen.value = false
                }) { Icon(Icons.Default.AddCircleOutline, contentDescription = "更多") }
                // The field keeps its own cursor; text set from outside (a mention, an edit, an emoji)
                // puts it at the end.
                val field = remember { mutableStateOf(TextFieldValue(text.value, TextRange(text.value.length))) }
                // This runs during composition. When the shared text was changed elsewhere, the
                // local value is replaced and the cursor goes to the end. When the two match, the
                // user's own cursor and selection are kept.
                if (field.value.text != text.value) field.value = TextFieldValue(text.value, TextRange(text.value.length))
                OutlinedTextField(
                    value = field.value,
                    onValueChange = {
                        field.value = it
                        if (it.text != text.value) {
                            // Only real text changes reach the shared state and the view model;
                            // cursor moves and selection changes update the local field alone.
                            text.value = it.text
                            viewModel.onComposerInput(it.text)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (composer.value.editing != null) "编辑消息" else "输入消息") },
                    maxLines = 5,
                )
                // Opening or closing the emoji row always closes the action panel.
                IconButton(onClick = {
                    emojiOpen.value = !emojiOpen.value
                    composerActionsOpen.value = false
                }) { Icon(Icons.Default.EmojiEmotions, contentDescription = "表情") }
                // The microphone takes the send button's place only when the field is blank or
                // holds only whitespace and no edit is running, so an edit always keeps its send
                // button.
                if (text.value.isBlank() && canSendVoices && composer.value.editing == null) {
                    // The permission is checked at tap time; if it is missing, the caller's
                    // permission callback starts the recording once the user allows it.
                    IconButton(onClick = { startRecording(context, viewModel, microphonePermission) }) {
                        Icon(Icons.Default.Mic, contentDescription = "语音消息")
                    }
                } else {
                    // An edit is no new message, so slow mode doesn't hold it back.
                    IconButton(
                        onClick = { viewModel.send(text.value) { text.value = "" } },
                        enabled = text.value.isNotBlank() && (!coolingDown || composer.value.editing != null),
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
                }
            }
            // Each tap appends the emoji to the end of the shared text; the sync above then puts
            // the field's cursor after it.
            if (emojiOpen.value) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The row offers the allowed reaction set, not a free emoji picker.
                    MessageRules.allowedReactions.forEach { emoji ->
                        TextButton(onClick = { text.value += emoji }) { Text(emoji) }
                    }
                }
            }
            // The actions are rebuilt on each composition from the current flags, so a policy
            // change shows at once.
            if (composerActionsOpen.value) {
                val type = current?.type
                // Every action closes the panel before it does its work.
                val close = { composerActionsOpen.value = false }
                val actions = buildList {
                    // Upload actions need both the client-wide upload switch and the flag for that
                    // kind; the contact card, link, mention, call and red-packet actions don't
                    // depend on canUpload.
                    add(ComposerActionItem(Icons.Default.Image, "照片", "发送照片", canUpload && canSendPhotos) { close(); imagePicker.launch(arrayOf("image/*")) })
                    add(ComposerActionItem(Icons.Default.Videocam, "视频", "发送视频消息", canUpload && canSendVideos) { close(); videoMessagePicker.launch(arrayOf("video/*")) })
                    add(ComposerActionItem(Icons.Default.VideoFile, "视频文件", "以文件发送视频", canUpload && canSendVideoFiles) { close(); videoFilePicker.launch(arrayOf("video/*")) })
                    add(ComposerActionItem(Icons.AutoMirrored.Filled.InsertDriveFile, "文件", "发送文件", canUpload && canSendFiles) { close(); filePicker.launch(arrayOf("*/*")) })
                    // Audio files use canSendFiles, the same flag as general files, but go through
                    // their own audio picker.
                    add(ComposerActionItem(Icons.Default.AudioFile, "音频", "发送音频文件", canUpload && canSendFiles) { close(); audioPicker.launch(arrayOf("audio/*")) })
                    add(ComposerActionItem(Icons.Default.ContactPage, "名片", "发送我的名片", canSendContactCards) { close(); setContactOpen(contactOpen, true) })
                    add(ComposerActionItem(Icons.Default.Link, "链接", "发送链接卡片", canSendLinks) { close(); linkOpen.value = true })
                    // Mention actions exist only in groups. Mentioning everyone also needs owner
                    // or admin rights, and it rewrites the text through the view model instead of
                    // opening a dialog.
                    if (type == "GROUP") {
                        add(ComposerActionItem(Icons.Default.AlternateEmail, "@成员", "提醒群成员") { close(); mentionOpen.value = true })
                        if (privileged) {
                            add(ComposerActionItem(Icons.Default.Groups, "@全体成员", "提醒全体成员") { close(); text.value = viewModel.mentionAllText(text.value) })
                        }
                    }
                    // The caller sets canCreateCall; both call types then share the same
                    // permission path in startCall.
                    if (canCreateCall) {
                        add(ComposerActionItem(Icons.Default.Call, "语音通话", "发起语音通话") { close(); startCall("AUDIO", context, viewModel, pendingCallType, onCall, callPermissions) })
                        add(ComposerActionItem(Icons.Default.VideoCall, "视频通话", "发起视频通话") { close(); startCall("VIDEO", context, viewModel, pendingCallType, onCall, callPermissions) })
                    }
                    // The red-packet action is not disabled when it is forbidden; it is simply
                    // left out of the panel.
                    if (canCreateRedPacket) add(ComposerActionItem(Icons.Default.Redeem, "红包", "发红包") { close(); redPacketCreateOpen.value = true })
                }
                // mediaPreparing disables every action at once, whatever its own flag says.
                ComposerActions(actions, mediaPreparing.value)
            }
        }
    }
}

/**
 * This is the plain status line used by each blocking notice.
 */
@Composable
private fun Notice(text: String, modifier: Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/** A direct chat with someone who isn't a contact: the friend request that opens it. */
@Composable
private fun FriendRequired(viewModel: ChatViewModel, peer: PublicUser?, busy: State<Boolean>, modifier: Modifier) {
    // Both request lists are collected here, so the row updates when a request is sent, accepted
    // or arrives.
    val incoming by viewModel.incomingFriendRequests.collectAsState()
    val outgoing by viewModel.outgoingFriendRequests.collectAsState()
    // Only a PENDING request counts. Accept is checked before the sent state, so when requests are
    // pending in both directions the user is offered Accept.
    val received = incoming.firstOrNull { it.sender.id == peer?.id && it.status == "PENDING" }
    val sent = outgoing.any { it.receiver.id == peer?.id && it.status == "PENDING" }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("对方还不是你的好友，成为好友后才能发消息", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        when {
            // With no known peer there is no one to ask, so only the explanation shows.
            peer == null -> Unit
            received != null -> Button(onClick = { viewModel.acceptFriendRequest(received.id) }, enabled = !busy.value) { Text("接受好友申请") }
            sent -> Text("已发送申请", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> Button(onClick = { viewModel.sendFriendRequest(peer.id) }, enabled = !busy.value) { Text("添加好友") }
        }
    }
}

/** The message being replied to or edited, with the way out of it. */
@Composable
private fun ComposerContext(state: ComposerState, viewModel: ChatViewModel) {
    // Editing wins when both editing and replyTo are set, and with neither the function returns
    // before drawing anything. A reply shows the sender's display name, or the username when that
    // is blank, then its text, or the bracketed type label when it has no text.
    val label = state.editing?.let { "编辑消息" } ?: state.replyTo?.let { reply ->
        "回复 ${reply.senderDisplayName.ifBlank { reply.senderName }}：${reply.text ?: "[${messageTypeLabel(reply.type)}]"}"
    } ?: return
    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Cancelling drops the reply or edit in the view model; the next composition then returns
        // early above.
        IconButton(onClick = viewModel::cancelComposer) { Icon(Icons.Default.Close, contentDescription = "取消") }
    }
}

/** Seconds until slow mode lets the next message through, counted down each second. */
@Composable
private fun CooldownLine(nextMessageAt: String?) {
    // produceState restarts whenever nextMessageAt changes. Each second the loop reads the clock
    // again rather than subtracting one, and it stops at 0. For example, 3.2 s left shows 4, then
    // 3, 2 and 1, and then the line disappears.
    val seconds by produceState(slowModeSecondsLeft(nextMessageAt), nextMessageAt) {
        while (value > 0) {
            delay(1_000)
            value = slowModeSecondsLeft(nextMessageAt)
        }
    }
    // At 0 the line is gone, even though the parent may still count the user as cooling down until
    // its own clock ticks.
    if (seconds > 0) {
        Text(
            "慢速模式：$seconds 秒后可再次发言",
            Modifier.padding(start = 12.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/** Whole seconds from [now] until [nextMessageAt], rounded up; 0 when it passed or doesn't parse. */
internal fun slowModeSecondsLeft(nextMessageAt: String?, now: Long = System.currentTimeMillis()): Long {
    // The deadline is parsed as an ISO-8601 instant. Both null and a failed parse return 0, which
    // keeps the countdown hidden.
    val until = nextMessageAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return 0
    // Adding 999 before integer division rounds up positive gaps: 1 ms gives 1, exactly 2000 ms
    // gives 2. Gaps from 0 to -1000 ms give 0 by truncation, and larger negative gaps are clamped
    // to 0.
    return ((until - now + 999) / 1000).coerceAtLeast(0)
}

/**
 * Cancel is always offered. The RECORDING phase shows the running time and a finish button; any
 * other phase shown here gets a preview toggle and the draft's length.
 */
@Composable
private fun VoiceBar(state: VoiceRecordingState, viewModel: ChatViewModel, mediaPreparing: State<Boolean>, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = viewModel::cancelRecording) { Text("取消") }
        if (state.phase == VoiceRecordingPhase.RECORDING) {
            Text("正在录音 ${formatDuration(state.elapsedMs)}", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            Button(onClick = viewModel::finishRecording) { Text("完成") }
        } else {
            IconButton(onClick = viewModel::toggleRecordingPreview) { ReviewBarPreviewIcon(state) }
            // While the draft isn't there yet, the elapsed recording time is shown instead.
            Text("语音 ${formatDuration(state.draft?.durationMs ?: state.elapsedMs)}", Modifier.weight(1f))
            // Sending needs a finished draft and no other media being prepared.
            Button(onClick = viewModel::sendVoice, enabled = !mediaPreparing.value && state.draft != null) { Text("发送") }
        }
    }
}

/** The panel of other things to send, four to a row; nothing starts while an upload is prepared. */
@Composable
private fun ComposerActions(actions: List<ComposerActionItem>, busy: Boolean) {
    // Rows come from chunked(4), so the last row may hold fewer than four items.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        actions.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { action ->
                    val enabled = action.enabled && !busy
                    Column(
                        Modifier.weight(1f).clickable(enabled = enabled, onClick = action.onClick).padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            action.icon,
                            contentDescription = action.description,
                            modifier = Modifier.size(28.dp),
                            tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        )
                        Text(action.label, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Spacers with the same weight fill a short last row, so its items keep the width
                // of a full row's. For example, 10 actions give rows of 4, 4 and 2, and the last
                // row gets 2 spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * This is a one-time check; the answer may change when the user edits permissions in system
 * settings.
 */
private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Recording starts at once when the microphone is allowed; otherwise only the prompt runs here.
 */
private fun startRecording(context: Context, viewModel: ChatViewModel, microphonePermission: ManagedActivityResultLauncher<String, Boolean>) {
    if (granted(context, Manifest.permission.RECORD_AUDIO)) viewModel.startRecording()
    else microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
}

/** Starts the call when the microphone (and for video the camera) may be used, else asks first. */
private fun startCall(
    type: String,
    context: Context,
    viewModel: ChatViewModel,
    pendingCallType: MutableState<String?>,
    onCall: () -> Unit,
    callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // A call starts at once only when every needed permission is already granted.
    val needed = callPermissionsFor(type)
    if (needed.all { granted(context, it) }) {
        viewModel.startCall(type)
        onCall()
    } else {
        // The type waits here because the permission callback only receives the results map, and
        // it needs to know which call to start.
        pendingCallType.value = type
        callPermissions.launch(needed)
    }
}

/**
 * Any type other than "VIDEO" asks for the microphone alone.
 */
internal fun callPermissionsFor(type: String): Array<String> =
    if (type == "VIDEO") arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    else arrayOf(Manifest.permission.RECORD_AUDIO)
