/*
 * Renders the payout bank card block of the wallet list: a divider and heading, then either a
 * not-yet-bound notice or the card's masked details, and finally a button that opens the bind or
 * replace flow. The card is reread from walletState on every composition. The button only flips
 * bankCardOpen to true, leaving the dialog to whoever observes that state.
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
import com.telvania.chat.data.api.WalletBankCard
import com.telvania.chat.ui.formatTime

/**
 * busy is a plain Boolean fixed at construction, so a new instance is needed before a changed
 * value reaches the button.
 */
internal class BankCardSection(
    private val busy: Boolean,
    private val walletState: State<WalletUiState>,
    private val bankCardOpen: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Text("收款银行卡", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // A missing wallet and a wallet without a card both take the unbound branch below.
        val bankCard: WalletBankCard? = walletState.value.wallet?.bankCard
        if (bankCard == null) {
            Text("尚未绑定银行卡。提现前需要绑定一张本人收款银行卡。", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
        } else {
            Text("${bankCard.bankName} · ${bankCard.cardNumberMasked}", modifier = Modifier.padding(top = 8.dp))
            Text("持卡人：${bankCard.holderNameMasked}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The branch line appears only when branchName is non-null and not blank; empty or
            // whitespace-only values are skipped.
            bankCard.branchName?.takeIf(String::isNotBlank)?.let {
                Text("开户行：$it", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("尾号 ${bankCard.lastFour} · 更新于 ${formatTime(bankCard.updatedAt)}", style = MaterialTheme.typography.bodySmall)
        }
        // The label picks bind or replace from the same null check, and the button is disabled
        // while busy.
        androidx.compose.material3.OutlinedButton(
            onClick = { bankCardOpen.value = true },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) { androidx.compose.material3.Text(if (bankCard == null) "绑定收款银行卡" else "更换绑定收款银行卡") }
    }
}
