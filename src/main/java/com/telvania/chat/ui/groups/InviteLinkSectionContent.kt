/*
 * Renders the group invite-link card. It shows a description that depends on whether joining by
 * link skips admin approval. Below that it shows either a button asking the caller to open a link,
 * or, once a link exists, its QR code, full URL and actions. The composable keeps no state of its
 * own: the caller supplies the link and the busy flag and carries out ensure, rotate and revoke,
 * and the card redraws when the new link arrives. Copy and share act locally on the built URL
 * through the clipboard and the system share sheet.
 */
package com.telvania.chat.ui.groups

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.GroupInviteLink

/**
 * A null link means no invite link is open, and busy disables every button here, including the
 * local copy and share actions.
 */
@Composable
internal fun InviteLinkSection(
    directJoinEnabled: Boolean,
    link: GroupInviteLink?,
    ensure: () -> Unit,
    busy: Boolean,
    revoke: () -> Unit,
    rotate: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text("邀请链接", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Tells members whether a link join takes effect at once or files a request that an
            // admin must approve, chosen by directJoinEnabled.
            Text(
                if (directJoinEnabled) {
                    "新成员可通过链接直接加入，无需管理员审批。"
                } else {
                    "新成员通过链接加入时，需提交申请并经管理员审批。"
                },
                modifier = Modifier.padding(top = 6.dp),
            )
            // With no link the only action offered is ensure, which asks the caller to create one.
            if (link == null) {
                Button(
                    onClick = ensure,
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !busy,
                ) { Text("开启群邀请链接") }
            } else {
                val inviteUrl = "https://chat.example".trimEnd('/') + link.invitePath
                // Keyed on the URL, so the QR bitmap is built once per link and rebuilt only when
                // rotation or a new link changes the URL.
                val qrBitmap = remember(inviteUrl) { createInviteQr(inviteUrl) }
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "群邀请二维码",
                    modifier = Modifier
                        .size(220.dp)
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 12.dp),
                )
                Text(
                    inviteUrl,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
                // Equal weights split the row into three same-width buttons.
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { clipboard.setText(AnnotatedString(inviteUrl)) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text("复制") }
                    // Wrapping the send intent in a chooser makes the system ask for the target
                    // app each time.
                    TextButton(
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, inviteUrl)
                            context.startActivity(
                                Intent.createChooser(send, "分享群邀请链接"),
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text("分享") }
                    TextButton(
                        onClick = rotate,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text("轮换") }
                }
                // Revoke sits apart, centred below the row.
                TextButton(
                    onClick = revoke,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !busy,
                ) { Text("关闭邀请") }
            }
        }
    }
}
