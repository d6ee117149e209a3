/*
 * Builds the wallet screen's scaffold content as one scrolling list. It shows the header, an
 * optional loading spinner, the bank card and withdrawal sections, then the withdrawal records and
 * the ledger entries. WalletBody wraps the state in rememberUpdatedState and at once invokes a
 * WalletScreenPaddingLambda with the scaffold padding. The two dialog flags are passed on to the
 * bank card and withdrawal sections.
 */
package com.telvania.chat.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The wallet screen's scaffold content for the current state. */
@Composable
internal fun WalletBody(
    padding: PaddingValues,
    state: WalletUiState,
    busy: Boolean,
    bindDialog: MutableState<Boolean>,
    withdrawDialog: MutableState<Boolean>,
) = WalletScreenPaddingLambda(rememberUpdatedState(state), busy, bindDialog, withdrawDialog)(padding)

/**
 * Scaffold content of the wallet screen: a lazy list with the balance, the
 * actions, the withdrawal records and the ledger entries.
 */
private class WalletScreenPaddingLambda(
    private val state: State<WalletUiState>,
    private val busy: Boolean,
    private val bankCardOpen: MutableState<Boolean>,
    private val withdrawalOpen: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    // Reads state.value on each access, so each use during composition sees the current
    // WalletUiState rather than a copy taken at construction.
    private val walletScreenState: WalletUiState
        get() = state.value

    @Composable
    override fun invoke(padding: PaddingValues) {
        // The scaffold padding goes on the modifier, while the 20dp contentPadding insets the
        // items inside the scrolling area.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { WalletHeader(walletScreenState) }
            // The spinner shows only on a first load, when refreshing is true and loaded is false;
            // a refresh after data has loaded shows none.
            if (walletScreenState.refreshing && !walletScreenState.loaded) {
                item { WalletRefreshingIndicator() }
            }
            // Sections receive the State holder rather than a snapshot, and are then invoked with
            // the item scope.
            item { BankCardSection(busy, state, bankCardOpen)(this) }
            item { WithdrawSection(busy, state, withdrawalOpen)(this) }
            item { WithdrawRecordsSection(state)(this) }
            // The key prefixes keep a withdrawal and a ledger entry with the same id from
            // colliding in the one list.
            items(walletScreenState.withdrawals, key = { "withdrawal_${it.id}" }) { withdrawal -> WithdrawalCard(withdrawal) }
            item { LedgerSection(state)(this) }
            items(walletScreenState.ledger, key = { "ledger_${it.id}" }) { item -> LedgerCard(item) }
        }
    }
}
