/*
 * Renders the inner body of one chat message bubble, choosing between a recalled-message
 * placeholder, a moderation-hidden placeholder, or the real content. The real content stacks an
 * optional forwarded-from label, an optional quoted reply, a view picked by the message type, and
 * an "edited" tag. Type, file data, dimensions and the revoke/edit timestamps come from the local
 * MessageEntity. The forward source, reply, red packet, link card and contact card come from the
 * API Message. The composable holds no state of its own. Taps and playback are passed back to the
 * caller through the callback parameters.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.repository.attachmentUrl
import com.telvania.chat.data.sync.MessageRules
import com.telvania.chat.media.VoicePlaybackState
import com.telvania.chat.ui.Avatar

/**
 * Declared on ColumnScope, so it can only be called inside a Column. The caller decides whether
 * the message is hidden, whether a FILE message is audio, and whether it is the user's own. Each
 * color below switches on own: onPrimary-based tones for own bubbles, surface tones for others.
 */
@Composable
internal fun ColumnScope.MessageBubbleCardContent(
    messageEntity: MessageEntity,
    hidden: Boolean,
    apiMessage: Message,
    onDownload: () -> Unit,
    audioFile: Boolean,
    own: Boolean,
    playback: VoicePlaybackState,
    onPlayVoice: () -> Unit,
    onSeekVoice: (Float) -> Unit,
    onOpenLink: (String) -> Unit,
    onMenu: () -> Unit,
) {
    // Only a visible, unrecalled image gets the tight 5.dp padding so the picture nearly fills the
    // bubble. Recalled, hidden and every other type get 12.dp.
    Column(
        modifier = Modifier.padding(
            if (messageEntity.type == "IMAGE" && messageEntity.revokedAt == null && !hidden) 5.dp else 12.dp,
        ),
    ) {
        // Order matters: a recalled message shows the recall notice ("message recalled") even if
        // it is also hidden, and neither placeholder shows forward, reply or edited info.
        when {
            messageEntity.revokedAt != null -> Text("消息已撤回", color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
            hidden -> Text("内容已被审核隐藏", color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
            else -> {
                // The forward label names the original sender, falling back to the username when
                // the display name is blank or empty.
                apiMessage.forwardedFrom?.let { source ->
                    val sourceName = source.sender.displayName.takeIf { it.isNotBlank() } ?: source.sender.username
                    Text(
                        "转发自 $sourceName",
                        color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The quoted reply is drawn as a tinted rounded box above the body. On own bubbles
                // it uses a faint onPrimary overlay so it stays readable on the primary color.
                apiMessage.replyTo?.let { reply ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Row(Modifier.padding(horizontal = 8.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets this column take the row's remaining width, so the
                            // ellipsis limits (1 line for the name, 2 for the preview) apply
                            // within the bubble.
                            Column(modifier = Modifier.weight(1f)) {
                                val senderName = reply.sender.displayName.takeIf { it.isNotBlank() } ?: reply.sender.username
                                Text(senderName, style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(replyPreview(reply), style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                // Matching is on exact uppercase type strings. Any type not listed, including
                // text, falls through to the linkified text view at the end.
                when (messageEntity.type) {
                    "RED_PACKET" -> RedPacketMessageContent(apiMessage.redPacket)
                    "IMAGE" -> AsyncImage(
                        model = (messageEntity.localUri ?: attachmentUrl(messageEntity.downloadUrl)),
                        contentDescription = messageEntity.fileName ?: "图片",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .widthIn(max = 280.dp)
                            .heightIn(max = 420.dp)
                            .aspectRatio(
                                if (messageEntity.width != null && messageEntity.height != null && messageEntity.width > 0 && messageEntity.height > 0) {
                                    // Both dimensions must be non-null and positive, which rules
                                    // out a zero or negative ratio. For example, 1200 by 900 gives
                                    // 1.333 and 600 by 1200 gives 0.5.
                                    messageEntity.width.toFloat() / messageEntity.height.toFloat()
                                } else {
                                    // Fixed fallback ratio used when the dimensions are missing or
                                    // invalid. At the 280.dp width cap it gives a box about 210.dp
                                    // tall.
                                    1.3333334f
                                },
                            )
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = messageEntity.downloadUrl != null, onClick = onDownload),
                    )
                    "VIDEO" -> Row(
                        modifier = Modifier
                            .widthIn(max = 230.dp)
                            .clickable(enabled = messageEntity.downloadUrl != null, onClick = onDownload),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The video row shows a camera icon and text only, not a thumbnail. It is
                        // tappable only when a download URL exists.
                        Icon(Icons.Default.Videocam, contentDescription = "视频消息", modifier = Modifier.size(34.dp), tint = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(messageEntity.fileName ?: "视频消息", maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                            // The subtitle joins a "tap to open" hint with the size, which
                            // formatBytes turns from messageEntity.size into text.
                            Text("点击打开 · ${formatBytes(messageEntity.size)}", style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    "FILE" -> if (audioFile) {
                        // A FILE flagged as audio by the caller gets the same voice player as a
                        // VOICE message, sharing the playback state and the play and seek
                        // callbacks.
                        VoiceMessageContent(messageEntity, own, playback, onPlayVoice, onSeekVoice)
                    } else {
                        // Unlike image and video, this generic file row is clickable whether or
                        // not downloadUrl is set. Only the trailing download icon depends on it.
                        Row(
                            modifier = Modifier.clickable(onClick = onDownload).padding(2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            // The 205.dp cap keeps long file names from pushing the optional
                            // download icon out of the bubble.
                            Column(modifier = Modifier.widthIn(max = 205.dp)) {
                                Text(messageEntity.fileName ?: "文件", maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                                Text(formatBytes(messageEntity.size), style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // The download icon appears only when there is a remote URL to fetch
                            // from.
                            if (messageEntity.downloadUrl != null) {
                                Icon(Icons.Default.Download, contentDescription = "下载", modifier = Modifier.padding(start = 6.dp), tint = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    "VOICE" -> VoiceMessageContent(messageEntity, own, playback, onPlayVoice, onSeekVoice)
                    "LINK" -> apiMessage.linkCard?.let { card ->
                        val safe = MessageRules.isInternalHttpUrl(card.url, "https://chat.example")
                        // The safe flag comes from MessageRules.isInternalHttpUrl checked against
                        // a fixed base address. Here it only changes the hint: open directly, or
                        // view and confirm. The column has no click handler of its own. Column
                        // returns Unit, so the "link card unavailable" fallback after let shows
                        // only when linkCard is null.
                        Column(modifier = Modifier.widthIn(max = 230.dp)) {
                            Text("链接卡片", style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                            Text(card.title, fontWeight = FontWeight.SemiBold, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                            Text(
                                card.url, style = MaterialTheme.typography.bodySmall, color = Color(if (own) 0xFFB9E3FF else 0xFF0969DA),
                                textDecoration = TextDecoration.Underline, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            Text(if (safe) "点击直接打开" else "点击查看并确认打开", style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                        }
                    } ?: Text("链接卡片不可用")
                    "CONTACT" -> apiMessage.contactCard?.let { card ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The avatar and the bold name use the same rule: display name, or the
                            // username when it is blank.
                            Avatar(card.displayName.takeIf { it.isNotBlank() } ?: card.username, 38.dp, card.avatarUrl)
                            Column(Modifier.padding(start = 9.dp)) {
                                Text("联系人名片", style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                                Text(card.displayName.takeIf { it.isNotBlank() } ?: card.username, fontWeight = FontWeight.SemiBold, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                                // The handle is always the username, even when a display name is
                                // shown above it. The card gets the same "unavailable" text
                                // fallback as the link card when contactCard is null.
                                Text("@${card.username}", style = MaterialTheme.typography.bodySmall, color = if (own) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
                                Text("点击查看资料", style = MaterialTheme.typography.labelSmall, color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.primary)
                            }
                        }
                    } ?: Text("联系人名片不可用")
                    else -> LinkedMessageText(
                        messageEntity.text.orEmpty(),
                        own,
                        onOpenLink,
                        {
                            // Messages that are still local (not yet sent) get no menu.
                            if (!messageEntity.id.startsWith("local_")) {
                                onMenu()
                            }
                        },
                    )
                }
                // The edited tag follows every content type, but only on messages that are neither
                // recalled nor hidden, since it sits inside the else branch.
                if (messageEntity.editedAt != null) {
                    Text(
                        "已编辑",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (own) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
