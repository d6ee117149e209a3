/*
 * Renders the withdrawal request block: a divider, heading and rules note, a retry hint when an
 * earlier request is still unconfirmed, and a button that opens the withdrawal flow by setting
 * withdrawalOpen to true. The button's label comes from WithdrawButtonLabel, which reads the same
 * walletState.
 */
package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class WithdrawSection(
    private val busy: Boolean,
    private val walletState: State<WalletUiState>,
    private val withdrawalOpen: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Text("申请提现", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            "单次提现 10 元起提。申请后金额将转入冻结余额，由管理员人工核对并在线下银行打款；实际到账以银行结果为准。",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A non-null pendingAmountCents marks an earlier request whose outcome is unknown; the
        // hint says a retry reuses the original amount and idempotent request.
        if (walletState.value.pendingAmountCents != null) {
            Text("上次申请结果尚未确认，重试会继续使用原金额和幂等请求，避免重复提现。", modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        androidx.compose.material3.Button(
            onClick = { withdrawalOpen.value = true },
            enabled = walletState.value.wallet?.bankCard != null && !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            content = { WithdrawButtonLabel(walletState)(this) }
        )
    }
}
