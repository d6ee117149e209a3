/*
 * Supplies the withdraw button text: a non-null pendingAmountCents switches the label from a new
 * request to continuing the earlier unconfirmed one.
 */
package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class WithdrawButtonLabel(
    private val walletState: State<WalletUiState>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        androidx.compose.material3.Text(if (walletState.value.pendingAmountCents == null) "申请提现" else "继续确认提现申请")
    }
}
