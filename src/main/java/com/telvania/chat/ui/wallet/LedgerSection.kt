/*
 * Draws the wallet ledger heading and an empty-state message, the message only once loading has
 * finished and the ledger has no entries.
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

internal class LedgerSection(
    private val walletState: State<WalletUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Text("钱包流水", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text("暂无钱包流水", color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(top = 8.dp)
                .takeIf { walletState.value.loaded && walletState.value.ledger.isEmpty() } ?: return
        )
    }
}
