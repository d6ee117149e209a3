/*
 * Forwards wallet operations to ApiService as suspend calls: reading the wallet, paging ledger
 * entries and withdrawals, binding a bank card and requesting a withdrawal. Only bank card binding
 * reshapes its input before sending it.
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.BindBankCardRequest
import com.telvania.chat.data.api.CreateWithdrawalRequest
import com.telvania.chat.data.api.Page
import com.telvania.chat.data.api.Wallet
import com.telvania.chat.data.api.WalletBankCard
import com.telvania.chat.data.api.WalletLedgerEntry
import com.telvania.chat.data.api.Withdrawal

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WalletRepository @Inject constructor(private val api: ApiService) {
    suspend fun wallet(): Wallet = api.wallet()

    /**
     * Paging starts at page 1 with 50 entries per page by default, and both values go to the API
     * unchanged.
     */
    suspend fun ledger(page: Int = 1, limit: Int = 50): Page<WalletLedgerEntry> = api.walletLedger(page, limit)

    suspend fun withdrawals(page: Int = 1, limit: Int = 50): Page<Withdrawal> = api.withdrawals(page, limit)

    /**
     * Names are trimmed, and a blank branch name is sent as null. For example, "  " trims to ""
     * and is dropped. The password is sent as given.
     */
    suspend fun bindBankCard(
        holderName: String,
        cardNumber: String,
        bankName: String,
        branchName: String?,
        password: String,
    ): WalletBankCard = api.bindBankCard(
        BindBankCardRequest(
            holderName = holderName.trim(),
            // Card numbers are sent without any whitespace.
            cardNumber = cardNumber.filterNot(Char::isWhitespace),
            bankName = bankName.trim(),
            branchName = branchName?.trim()?.takeIf(String::isNotEmpty),
            password = password,
        ),
    )

    /**
     * Sends the amount as a string of cents, together with the password and the caller's
     * idempotency key, all unchanged.
     */
    suspend fun createWithdrawal(
        amountCents: String,
        password: String,
        idempotencyKey: String,
    ): Withdrawal = api.createWithdrawal(
        CreateWithdrawalRequest(
            amountCents = amountCents,
            password = password,
            idempotencyKey = idempotencyKey,
        ),
    )
}
