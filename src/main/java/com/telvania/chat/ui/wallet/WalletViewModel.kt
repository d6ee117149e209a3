/*
 * Keeps the wallet screen's state in one StateFlow, loads the wallet, ledger and withdrawal list,
 * and sends bank card binding and withdrawal requests. A call to refresh fetches all three parts
 * at once, and calls that overlap a running refresh are merged into one follow-up run. Wallet
 * events from the chat repository also start a refresh. A withdrawal's idempotency key and amount
 * are written to SavedStateHandle before the request is sent, so a retry, even after the process
 * is recreated, reuses them. A success or a non-retryable failure clears them. Card binding and
 * withdrawal each refuse to start while either one is running.
 */
package com.telvania.chat.ui.wallet

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.data.repository.WalletRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.math.BigInteger
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class WalletViewModel @Inject constructor(
    private val savedState: SavedStateHandle,
    private val repository: WalletRepository,
    private val chatRepository: ChatRepository
) : ViewModel() {
    /**
     * The pending amount is read back from saved state, so an unfinished withdrawal is still shown
     * after the view model is recreated.
     */
    private val _state = MutableStateFlow(
        WalletUiState(
            pendingAmountCents = savedState[PENDING_WITHDRAWAL_AMOUNT]
        )
    )
    val state: StateFlow<WalletUiState> = _state.asStateFlow()
    /**
     * Set when refresh is called during a running refresh. The running refresh checks it when it
     * finishes.
     */
    private var refreshQueued = false

    init {
        refresh()
        viewModelScope.launch {
            // Every wallet event causes a refresh. Only the completed-withdrawal reason also posts
            // a success notice.
            chatRepository.walletEvents.collect { event ->
                if (event.reason == "WITHDRAWAL_COMPLETED") {
                    _state.update { it.copy(notice = "提现成功") }
                }
                refresh()
            }
        }
    }

    fun refresh() {
        // A refresh requested while one is running is replayed once it finishes.
        if (_state.value.refreshing) {
            refreshQueued = true
            return
        }
        refreshQueued = false
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch {
            coroutineScope {
                // Each call is wrapped in runCatching, so a failing call does not cancel its
                // siblings inside coroutineScope.
                val wallet = async { runCatching { repository.wallet() } }
                val ledger = async { runCatching { repository.ledger() } }
                val withdrawals = async { runCatching { repository.withdrawals() } }
                // Results are applied one by one, so the parts that loaded still show. When
                // several calls fail, the last error shown overwrites the earlier ones.
                wallet.await().onSuccess { walletValue ->
                    _state.update { it.copy(wallet = walletValue) }
                }.onFailure { showError(it) }
                ledger.await().onSuccess { ledgerPage ->
                    _state.update { it.copy(ledger = ledgerPage.items) }
                }.onFailure { showError(it) }
                withdrawals.await().onSuccess { withdrawalPage ->
                    _state.update { it.copy(withdrawals = withdrawalPage.items) }
                }.onFailure { showError(it) }
            }
            // Loaded is set even when all three calls failed, so the screen leaves its first-load
            // state.
            _state.update { it.copy(loaded = true, refreshing = false) }
            if (refreshQueued) {
                refreshQueued = false
                refresh()
            }
        }
    }

    fun bindBankCard(
        holderName: String,
        cardNumber: String,
        bankName: String,
        branchName: String?,
        password: String,
        onSuccess: () -> Unit = {}
    ) {
        // Only one binding or withdrawal may run at a time. An extra tap is dropped without any
        // message.
        if (_state.value.bindingCard || _state.value.withdrawing) return
        // Spaces inside the card number are removed, so "6222 0212 3456" becomes "622202123456"
        // before the checks.
        val normalizedCard = cardNumber.filterNot(Char::isWhitespace)
        if (holderName.isBlank() || bankName.isBlank() || normalizedCard.isEmpty()) {
            _state.update { it.copy(error = "请填写持卡人、银行卡号和银行名称") }
            return
        }
        // Only ASCII digits pass this check. Other Unicode digits are rejected.
        if (normalizedCard.any { it !in '0'..'9' }) {
            _state.update { it.copy(error = "银行卡号只能包含数字") }
            return
        }
        if (password.isEmpty()) {
            _state.update { it.copy(error = "请输入当前账号密码") }
            return
        }
        // Read before the request, so the notice can tell a replaced card from a first binding.
        val replacing = _state.value.wallet?.bankCard != null
        _state.update { it.copy(bindingCard = true, error = null, notice = null) }
        viewModelScope.launch {
            runCatching {
                repository.bindBankCard(
                    holderName = holderName,
                    cardNumber = normalizedCard,
                    bankName = bankName,
                    branchName = branchName,
                    password = password
                )
            }.onSuccess { bankCard ->
                _state.update {
                    // When no wallet is loaded yet, the wallet stays null and the following
                    // refresh fills it in.
                    it.copy(
                        wallet = it.wallet?.copy(bankCard = bankCard),
                        notice = if (replacing) "银行卡已更新" else "银行卡已绑定"
                    )
                }
                onSuccess()
                refresh()
            }.onFailure {
                showError(it)
            }
            // Runs after both success and failure, so the form is always unlocked.
            _state.update { it.copy(bindingCard = false) }
        }
    }

    fun withdraw(amountInput: String, password: String, onSuccess: () -> Unit = {}) {
        if (_state.value.withdrawing || _state.value.bindingCard) return
        if (password.isEmpty()) {
            _state.update { it.copy(error = "请输入当前账号密码") }
            return
        }
        // A saved pending withdrawal is retried with the same key and amount so the request stays idempotent.
        var idempotencyKey = savedState.get<String>(PENDING_WITHDRAWAL_KEY)
        var amountCents = savedState.get<String>(PENDING_WITHDRAWAL_AMOUNT)
        // When a pending withdrawal exists, the typed amount is ignored and none of the checks
        // below run.
        if (idempotencyKey == null || amountCents == null) {
            amountCents = WalletAmounts.yuanToCents(amountInput)
            if (amountCents == null) {
                _state.update { it.copy(error = "请输入有效的人民币金额，最多两位小数") }
                return
            }
            // Comparisons use BigInteger, so very long amount strings cannot overflow. An input
            // that converts to 999 cents fails the 1,000-cent (10 yuan) minimum.
            if (amountCents.toBigInteger() <= BigInteger.ZERO) {
                _state.update { it.copy(error = "提现金额必须大于 0 元") }
                return
            }
            if (amountCents.toBigInteger() < BigInteger.valueOf(1_000L)) {
                _state.update { it.copy(error = "单次提现最低 10 元") }
                return
            }
            // The balance check is skipped when no wallet has been loaded.
            val available = _state.value.wallet?.availableCents
            if (available != null && amountCents.toBigInteger() > available.toBigInteger()) {
                _state.update { it.copy(error = "提现金额不能超过可用余额") }
                return
            }
            // The key is saved before the request is sent, so an answer lost to a network error or
            // process death can be retried under the same key.
            idempotencyKey = UUID.randomUUID().toString()
            savedState[PENDING_WITHDRAWAL_KEY] = idempotencyKey
            savedState[PENDING_WITHDRAWAL_AMOUNT] = amountCents
        }
        // Copied into vals so the non-null values can be captured by the coroutine.
        val pendingAmountCents = amountCents
        val pendingKey = idempotencyKey
        _state.update {
            it.copy(withdrawing = true, pendingAmountCents = pendingAmountCents, error = null, notice = null)
        }
        viewModelScope.launch {
            runCatching {
                repository.createWithdrawal(pendingAmountCents, password, pendingKey)
            }.onSuccess { withdrawal ->
                clearPendingWithdrawal()
                // Any status other than COMPLETED or REJECTED is reported as waiting for manual
                // payout.
                val message = when (withdrawal.status) {
                    "COMPLETED" -> "提现成功"
                    "REJECTED" -> "提现已驳回"
                    else -> "提现申请已提交，等待人工打款"
                }
                _state.update {
                    it.copy(
                        withdrawing = false,
                        pendingAmountCents = null,
                        withdrawals = listOf(withdrawal) + it.withdrawals.filterNot { item -> item.id == withdrawal.id },
                        notice = message
                    )
                }
                onSuccess()
                refresh()
            }.onFailure { error ->
                // Network errors, timeouts, rate limits and server errors keep the pending request for a retry.
                val retryable = error is IOException ||
                    (error is HttpException && (error.code() == 408 || error.code() == 429 || error.code() >= 500))
                // Rejections such as a wrong password or a validation error drop the saved key, so
                // the next attempt starts fresh from the typed amount.
                if (!retryable) clearPendingWithdrawal()
                // The refresh starts first, since it clears the error: the refusal's message stays.
                if (!retryable) refresh()
                _state.update {
                    it.copy(
                        withdrawing = false,
                        pendingAmountCents = if (retryable) it.pendingAmountCents else null,
                        error = error.userMessage()
                    )
                }
            }
        }
    }

    /**
     * Called once the UI has shown the notice or error, so they are not shown again.
     */
    fun consumeMessages() {
        _state.update { it.copy(notice = null, error = null) }
    }

    /**
     * Removes both saved entries together, because withdraw reuses a pending request only when
     * both are present.
     */
    private fun clearPendingWithdrawal() {
        savedState.remove<String>(PENDING_WITHDRAWAL_KEY)
        savedState.remove<String>(PENDING_WITHDRAWAL_AMOUNT)
    }

    /**
     * Replaces any earlier error with the user-facing text of the exception.
     */
    private fun showError(error: Throwable) {
        _state.update { it.copy(error = error.userMessage()) }
    }

    private companion object {
        /**
         * Keys into SavedStateHandle. The amount is stored as a string of cents.
         */
        const val PENDING_WITHDRAWAL_KEY = "wallet.withdrawal.idempotencyKey"
        const val PENDING_WITHDRAWAL_AMOUNT = "wallet.withdrawal.amountCents"
    }
}
