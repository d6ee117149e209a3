package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvania.chat.ui.formatTime

/** The top bar, the balance card and the dialog labels of the wallet screen. */
@Composable
internal fun WalletTitle() = Text("我的钱包")

/** Reloads the wallet, its ledger and the withdrawals; off while a load runs. */
@Composable
internal fun WalletTopBarActions(viewModel: WalletViewModel, state: WalletUiState) =
    IconButton(onClick = viewModel::refresh, enabled = !state.refreshing) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }

/** The balance: available and frozen amounts, in yuan, before the first load ¥ 0.00. */
@Composable
internal fun WalletHeader(state: WalletUiState) {
    val wallet = state.wallet
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            Text("可用余额", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("¥ ${WalletAmounts.formatCents(wallet?.availableCents ?: "0")}", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("冻结中 ¥ ${WalletAmounts.formatCents(wallet?.frozenCents ?: "0")}", style = MaterialTheme.typography.bodySmall)
            wallet?.updatedAt?.takeIf(String::isNotBlank)?.let { Text("更新于 ${formatTime(it)}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
internal fun WalletRefreshingIndicator() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable internal fun AlertTitle() = Text("提示")
@Composable internal fun AlertConfirmLabel() = Text("知道了")
@Composable internal fun HolderNameLabel() = Text("持卡人姓名")
@Composable internal fun CardNumberLabel() = Text("银行卡号")
@Composable internal fun BankNameLabel() = Text("银行名称")
@Composable internal fun BranchNameLabel() = Text("开户支行（选填）")
@Composable internal fun PasswordLabel() = Text("当前账号密码")
@Composable internal fun ConfirmBankCardLabel(busy: Boolean) = Text(if (busy) "正在保存…" else "确认绑定")
@Composable internal fun BankCardCancelLabel() = Text("取消")
@Composable internal fun WithdrawalTitle() = Text("提现到银行卡")
@Composable internal fun AmountLabel() = Text("提现金额（元）")
@Composable internal fun AmountPlaceholder() = Text("例如 100.00")
@Composable internal fun AmountSupportingText() = Text("单次最低 10 元，最多两位小数")
@Composable internal fun WithdrawalCancelLabel() = Text("取消")
