/*
 * Draws the withdrawal records heading and an empty-state message, the message only once loading
 * has finished and there are no withdrawals.
 */
package com.telvania.chat.ui.wallet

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

internal class WithdrawRecordsSection(
    private val walletState: State<WalletUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Text("提现记录", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text("暂无提现记录", color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(top = 8.dp)
                .takeIf { walletState.value.loaded && walletState.value.withdrawals.isEmpty() } ?: return
        )
    }
}
