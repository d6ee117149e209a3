/*
 * Captures every argument of one message item, including its data, display flags, playback state,
 * handlers and the change and default flag words, as a two-argument composable function. Invoking
 * it reruns messageItemContent with those same captured values, so the item can be redrawn without
 * its caller supplying them again. Only the composer and the change value given to invoke differ
 * between runs.
 */
package com.telvania.chat.ui.chat

import androidx.compose.runtime.Composer
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.media.VoicePlaybackState

// Restarts the message item with the captured arguments and change flags.
class MessageItemContent(
    private val entity: MessageEntity,
    private val user: PublicUser,
    private val isOwn: Boolean,
    private val showHeader: Boolean,
    private val timeText: String,
    private val showTime: Boolean,
    private val senderName: String,
    private val isRecalled: Boolean,
    private val canEdit: Boolean,
    private val playback: VoicePlaybackState,
    private val isPlaying: Boolean,
    private val onCopy: () -> Unit,
    private val onReply: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onRecall: () -> Unit,
    private val onRetry: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onAvatarClick: () -> Unit,
    private val onReact: (MessageEntity) -> Unit,
    private val onOpen: () -> Unit,
    private val onMenuAction: (String) -> Unit,
    private val showMenu: Boolean,
    private val isExpanded: Boolean,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onLink: (String) -> Unit,
    private val onPlay: () -> Unit,
    private val onStop: () -> Unit,
    private val onRetryLoad: () -> Unit,
    private val onDismissMenu: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val changedFlags2: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changed arguments come from the caller of invoke and are not kept, so a
     * later call may supply different ones.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The values go in constructor order, followed by the flag words and then composer and
        // changed; keep this order in step with messageItemContent's parameters.
        messageItemContent(entity, user, isOwn, showHeader, timeText, showTime, senderName, isRecalled, canEdit, playback, isPlaying, onCopy, onReply, onEdit, onDelete, onRecall, onRetry, onLongPress, onAvatarClick, onReact, onOpen, onMenuAction, showMenu, isExpanded, onExpand, onCollapse, onLink, onPlay, onStop, onRetryLoad, onDismissMenu, changedFlags, changedFlags1, changedFlags2, defaultFlags, composer, changed)
    }
}
