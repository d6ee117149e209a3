/*
 * Renders one lazy-list item showing a red packet's details: a close row, the sender's avatar and
 * greeting, then one of three bodies. While `details` is null it shows a spinner. When the packet
 * can be claimed and `state` holds no claim result yet, it shows a round claim button. Otherwise
 * it shows the claimed amount, if there is one, and a status line. `state.claiming` disables both
 * the close and the claim controls while a claim is under way.
 */
package com.telvania.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.wallet.WalletAmounts

/**
 * 红包详情。
 *
 * 字段说明：
 *  - `coverColor`：红包详情页背景颜色。
 *  - `senderName`：红包发送者展示名。
 *  - `sender`：红包发送者公开用户信息（用于渲染头像）。
 *  - `goldColor`：红包文字颜色（金黄）。
 *  - `details`：从服务器拉取的红包详情；为 null 时显示加载指示。
 *  - `state`：本地 UI 状态（领取中、领取结果等），驱动领取按钮与“已领”提示。
 *  - `onClaim`：用户点击大圆钮后的回调，触发领取。
 *  - `onDismiss`：关闭详情页。
 */
@Composable
internal fun LazyItemScope.RedPacketDetailsItem(
    coverColor: Color,
    senderName: String,
    sender: PublicUser,
    goldColor: Color,
    details: RedPacketDetails?,
    state: RedPacketUiState,
    onClaim: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(coverColor)
        .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top) {
            // Closing is disabled while `state.claiming` is true, so the sheet stays open until
            // the claim call settles.
            IconButton(onClick = onDismiss, enabled = !state.claiming) {
                RedPacketCloseIconContent(goldColor = goldColor)
            }
        }
        Avatar(senderName, 64.dp, sender.avatarUrl)
        Text(text = "${senderName}的红包",
            fontSize = 18.sp,
            color = goldColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 12.dp))
        Text(text = "恭喜发财，大吉大利",
            fontSize = 20.sp,
            color = goldColor,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp))
        // This is the loading body. `return@Column` leaves only the Column lambda, so the greeting
        // above stays and nothing below is drawn.
        if (details == null) {
            Spacer(modifier = Modifier.height(28.dp))
            CircularProgressIndicator(modifier = Modifier
                .padding(vertical = 24.dp)
                .size(32.dp),
                color = goldColor,
                strokeWidth = 2.dp)
            Spacer(modifier = Modifier.height(28.dp))
            return@Column
        }
        val redPacket = details.redPacket
        // The button shows only until a local claim result arrives. Once `state.claim` is set, the
        // result body below takes over even if the server copy still reports `canClaim`.
        if (redPacket.canClaim && state.claim == null) {
            Spacer(modifier = Modifier.height(36.dp))
            Surface(onClick = onClaim,
                enabled = !state.claiming,
                shape = CircleShape,
                color = goldColor,
                contentColor = coverColor,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                modifier = Modifier
                    .size(82.dp)
                    .semantics {
                        // The accessibility label follows the claiming flag, so a screen reader
                        // announces the in-progress state instead of the claim prompt.
                        contentDescription = if (state.claiming) "正在领取红包" else "開，领取红包"
                    }) {
                RedPacketClaimButtonContent(state = state, contentColor = coverColor)
            }
            Spacer(modifier = Modifier.height(44.dp))
            return@Column
        }
        // The local claim amount wins over the server's `myClaimAmountCents`. When both are null,
        // no amount rows are drawn and only the status line shows.
        val claimedAmount = state.claim?.amountCents ?: redPacket.myClaimAmountCents
        // Terminal statuses are checked before the claimed test. For example, with status
        // "COMPLETED" and a claimed amount of 500 cents, the amount row still appears, but the
        // line under it reads "红包已领完", not "已领取".
        val statusText = when (redPacket.status) {
            "COMPLETED" -> "红包已领完"
            "EXPIRED" -> "红包已过期"
            "REFUNDED" -> "红包已退款"
            else -> if (redPacket.claimedByMe || claimedAmount != null) "已领取" else "红包等待领取"
        }
        Spacer(modifier = Modifier.height(28.dp))
        // The amount comes from `WalletAmounts.formatCents` with a yuan sign in front. It is drawn
        // at 38sp and limited to one line with an ellipsis, so a long value cannot wrap the
        // layout.
        if (claimedAmount != null) {
            Text(text = "¥${WalletAmounts.formatCents(claimedAmount)}",
                fontSize = 38.sp,
                color = goldColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth())
            Text(text = "我的领取金额",
                style = MaterialTheme.typography.bodySmall,
                color = goldColor.copy(alpha = 0.85f),
                modifier = Modifier.padding(top = 4.dp))
        }
        // With no amount, the status is the main line: 20sp, semibold and 12dp from the greeting.
        // Under an amount it becomes a 14sp normal caption with a 14dp gap.
        Text(text = statusText,
            fontSize = if (claimedAmount == null) 20.sp else 14.sp,
            color = goldColor,
            fontWeight = if (claimedAmount == null) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(top = if (claimedAmount == null) 12.dp else 14.dp))
        // The bottom spacer runs in the result body only. The loading and claim bodies return
        // earlier with their own trailing spacers of 28dp and 44dp.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
