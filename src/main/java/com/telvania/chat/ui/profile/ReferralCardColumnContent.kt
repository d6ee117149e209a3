/*
 * Renders the referral card body as a centered column: a label, the referral code from the
 * overview, a QR image of the invite URL, the URL text, buttons to copy the code or the link, a
 * share button and reward-rule text. The caller's copied flag is the only shared state here.
 * Copying the code sets it, copying the link clears it, and ReferralCopyLabel reads it to draw the
 * code button. Click handlers are wrapped in remember, so the same lambdas are reused across
 * recompositions until their keys change. Sharing goes through the system chooser using the
 * supplied context.
 */
package com.telvania.chat.ui.profile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.data.api.ReferralOverview
import com.telvania.chat.ui.groups.createInviteQr

/** Referral card body: invite code, QR code of the invite link, copy and share actions. */
internal class ReferralCardColumnContent(
    private val overview: ReferralOverview,
    private val inviteUrl: String,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "我的邀请码",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                overview.referralCode,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // The QR bitmap is generated once for each distinct inviteUrl. Recompositions with the
            // same URL reuse the cached bitmap, and a changed URL triggers exactly one new
            // createInviteQr call.
            val qr = remember(inviteUrl) { createInviteQr(inviteUrl) }
            Image(
                qr.asImageBitmap(),
                "邀请好友二维码",
                Modifier.size(220.dp)
            )
            Text(
                inviteUrl,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.spacedBy(8.dp),
                Alignment.Top
            ) {
                // Keyed on clipboard and overview, so a new overview object rebuilds the lambda
                // and it copies that overview's referralCode.
                val onCopyCode = remember(
                    clipboard,
                    overview
                ) {
                    {
                        clipboard.setText(AnnotatedString(overview.referralCode))
                        // ReferralCopyLabel receives this flag; copying the link clears it, since the
                        // clipboard then no longer holds the code.
                        copied.value = true
                    }
                }
                // Both buttons use weight(1f), so they split the Row's width evenly after the 8 dp
                // gap; for example, a 300 dp row gives each button 146 dp.
                OutlinedButton(
                    onClick = onCopyCode,
                    modifier = Modifier.weight(1f),
                    content = ReferralCopyLabel(copied),
                )
                val onCopyUrl = remember(
                    clipboard,
                    inviteUrl
                ) {
                    {
                        clipboard.setText(AnnotatedString(inviteUrl))
                        copied.value = false
                    }
                }
                OutlinedButton(
                    onClick = onCopyUrl,
                    modifier = Modifier.weight(1f),
                    content = { Text("复制链接") },
                )
            }
            // Wraps a plain-text SEND intent in a chooser so the user picks the target app. The
            // message embeds inviteUrl, and the lambda is rebuilt when context or inviteUrl
            // changes.
            val onShare = remember(context, inviteUrl) {
                {
                    val sendIntent = Intent("android.intent.action.SEND").setType("text/plain").putExtra(
                        "android.intent.extra.TEXT",
                        "\u9080\u8bf7\u4f60\u52a0\u5165 KK\u5546\u804a\uff1a$inviteUrl"
                    )
                    // No FLAG_ACTIVITY_NEW_TASK is added, so the supplied context should be an
                    // Activity context. Starting an activity this way from a non-activity context
                    // throws.
                    context.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "\u5206\u4eab\u597d\u53cb\u9080\u8bf7"
                        )
                    )
                }
            }
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("分享给好友") },
            )
            // When settings.enabled is true, minAgeDays, minActiveDays and rewardPoints are
            // interpolated in that order; for example, 7, 3 and 50 appear in the sentence as 7, 3
            // and 50. When it is false, a fixed message with no numbers is shown.
            Text(
                if (overview.settings.enabled) {
                    "受邀好友注册满 ${overview.settings.minAgeDays} 天且有 ${overview.settings.minActiveDays} 个不同活跃日，经风控复核通过后，你可获得 ${overview.settings.rewardPoints} 成长积分。"
                } else "邀请绑定仍可使用；当前活动暂停发放奖励。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown regardless of the enabled setting, in the primary color rather than
            // onSurfaceVariant.
            Text(
                "成长积分不可提现，与钱包余额和资金账户完全独立。",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
