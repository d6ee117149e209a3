/*
 * Immutable snapshot of the wallet screen: loaded wallet data, flags for refresh, card binding and
 * withdrawal in progress, a pending cent amount, and optional error or notice text.
 */
package com.telvania.chat.ui.wallet

import com.telvania.chat.data.api.Wallet
import com.telvania.chat.data.api.WalletLedgerEntry
import com.telvania.chat.data.api.Withdrawal

data class WalletUiState(
    val wallet: Wallet? = null,
    val ledger: List<WalletLedgerEntry> = emptyList(),
    val withdrawals: List<Withdrawal> = emptyList(),
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val bindingCard: Boolean = false,
    val withdrawing: Boolean = false,
    val pendingAmountCents: String? = null,
    val error: String? = null,
    val notice: String? = null
)
