/*
 * Loads the referral overview, one page of invitations and one page of ledger entries in parallel,
 * and publishes them through a single state flow. Refresh and both page loaders go through one
 * private load. A load requested while another runs is recorded and replayed after it ends,
 * keeping any newly requested pages. Failures set a message in the state, which consumeError
 * clears.
 */
package com.telvania.chat.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ReferralViewModel @Inject constructor(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(ReferralUiState())
    val state: StateFlow<ReferralUiState> = _state.asStateFlow()

    // Set when a load is requested while another one is running; replayed once it finishes.
    private var refreshQueued = false

    // Pages asked for while a load is running, carried into the replay.
    private var queuedInvitationPage: Int? = null
    private var queuedLedgerPage: Int? = null

    init {
        refresh()
    }

    fun refresh() {
        load()
    }

    fun loadInvitations(page: Int) {
        // Pages below 1 and the page already shown are ignored. Before the first load the shown
        // page is null, so page 1 still goes through.
        if (page < 1 || page == state.value.invitations?.page) return
        load(invitationPage = page)
    }

    fun loadLedger(page: Int) {
        if (page < 1 || page == state.value.ledger?.page) return
        load(ledgerPage = page)
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * By default each list keeps its current page, or page 1 before it has loaded.
     */
    private fun load(
        invitationPage: Int = state.value.invitations?.page ?: 1,
        ledgerPage: Int = state.value.ledger?.page ?: 1,
    ) {
        if (state.value.refreshing) {
            refreshQueued = true
            // Only pages that differ from the shown ones are queued. For example, loadLedger(3)
            // during a load queues ledger page 3, and the invitations page stays as it is.
            if (invitationPage != state.value.invitations?.page) queuedInvitationPage = invitationPage
            if (ledgerPage != state.value.ledger?.page) queuedLedgerPage = ledgerPage
            return
        }
        // Cleared here so pages queued in an earlier round are not reused.
        refreshQueued = false
        queuedInvitationPage = null
        queuedLedgerPage = null
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch {
            // runCatching keeps one failed request from cancelling the others. When several
            // requests fail, the last error to be handled is the one that stays in the state.
            coroutineScope {
                val overviewAsync = async { runCatching { api.referralOverview() } }
                val invitationsAsync = async { runCatching { api.referralInvitations(invitationPage, PAGE_SIZE) } }
                val ledgerAsync = async { runCatching { api.referralLedger(ledgerPage, PAGE_SIZE) } }

                overviewAsync.await()
                    .onSuccess { overview -> _state.update { it.copy(overview = overview) } }
                    .onFailure(::showError)
                invitationsAsync.await()
                    .onSuccess { page -> _state.update { it.copy(invitations = page) } }
                    .onFailure(::showError)
                ledgerAsync.await()
                    .onSuccess { page -> _state.update { it.copy(ledger = page) } }
                    .onFailure(::showError)
            }
            // Refreshing must be false before the replay, or that load would only queue itself
            // again.
            _state.update { it.copy(refreshing = false, loaded = true) }
            if (refreshQueued) {
                refreshQueued = false
                load(queuedInvitationPage ?: invitationPage, queuedLedgerPage ?: ledgerPage)
            }
        }
    }

    private fun showError(error: Throwable) {
        _state.update { it.copy(error = error.userMessage()) }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
