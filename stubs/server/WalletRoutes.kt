// Stand-in of the chat backend, which can't be had here: each user's wallet (available and frozen
// cents), its ledger, the bound bank card and withdrawals, as the wallet screen calls them, and the
// operator's side (crediting a wallet, paying a withdrawal out) for tests. Every change is pushed
// to the owner as wallet.changed.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.BindBankCardRequest
import com.telvania.chat.data.api.CreateWithdrawalRequest
import com.telvania.chat.data.api.Page
import com.telvania.chat.data.api.Wallet
import com.telvania.chat.data.api.WalletBankCard
import com.telvania.chat.data.api.WalletChangedEvent
import com.telvania.chat.data.api.WalletLedgerEntry
import com.telvania.chat.data.api.Withdrawal
import java.time.Instant
import java.util.UUID

/** One user's wallet. Ledger entries and withdrawals are kept oldest first. */
class WalletRecord {
    var availableCents = 0L
    var frozenCents = 0L
    var bankCard: WalletBankCard? = null
    var updatedAt: Instant = Instant.now()
    val ledger = mutableListOf<WalletLedgerEntry>()
    val withdrawals = mutableListOf<Withdrawal>()
    /** Idempotency key to the withdrawal it created, with the amount it was for. */
    val withdrawalKeys = HashMap<String, Pair<String, String>>()
}

class WalletState {
    private val wallets = HashMap<String, WalletRecord>()

    fun of(userId: String): WalletRecord = wallets.getOrPut(userId) { WalletRecord() }

    fun clear() = wallets.clear()
}

const val MIN_WITHDRAWAL_CENTS = 1_000L

fun Router.walletRoutes() {
    get("/api/v1/me/wallet") { exchange ->
        val wallet = exchange.backend.wallets.of(exchange.session.userId)
        Wallet(
            availableCents = wallet.availableCents.toString(),
            frozenCents = wallet.frozenCents.toString(),
            bankCard = wallet.bankCard,
            updatedAt = wallet.updatedAt.toString(),
        )
    }

    // Newest first.
    get("/api/v1/me/wallet/ledger") { exchange ->
        exchange.numberedPage(exchange.backend.wallets.of(exchange.session.userId).ledger.reversed(), 50)
    }

    get("/api/v1/me/wallet/withdrawals") { exchange ->
        exchange.numberedPage(exchange.backend.wallets.of(exchange.session.userId).withdrawals.reversed(), 50)
    }

    // Binding again replaces the card; only masked details are kept.
    put("/api/v1/me/wallet/bank-card") { exchange ->
        val body = exchange.body(BindBankCardRequest::class.java)
        exchange.checkPassword(body.password)
        val holder: String? = body.holderName
        val bank: String? = body.bankName
        val number: String? = body.cardNumber
        if (holder.isNullOrBlank() || bank.isNullOrBlank() || number == null || !number.matches(Regex("\\d{12,19}"))) {
            throw badRequest()
        }
        val card = WalletBankCard(
            bankName = bank.trim(),
            branchName = body.branchName?.trim()?.takeIf(String::isNotEmpty),
            holderNameMasked = holder.trim().take(1) + "*".repeat(holder.trim().length - 1),
            cardNumberMasked = "**** **** **** ${number.takeLast(4)}",
            lastFour = number.takeLast(4),
            updatedAt = Instant.now().toString(),
        )
        val wallet = exchange.backend.wallets.of(exchange.session.userId)
        wallet.bankCard = card
        exchange.backend.walletChanged(exchange.session.userId, wallet, "BANK_CARD_UPDATED")
        card
    }

    // The amount moves from available to frozen until an operator pays it out. A key that was
    // used before answers with the withdrawal it created, so a retried request does not pay twice.
    post("/api/v1/me/wallet/withdrawals") { exchange ->
        val body = exchange.body(CreateWithdrawalRequest::class.java)
        val key: String? = body.idempotencyKey
        if (key.isNullOrBlank()) throw badRequest()
        val amountText: String? = body.amountCents
        val amount = amountText?.takeIf { it.matches(Regex("\\d{1,15}")) }?.toLong()?.takeIf { it > 0 }
            ?: throw badRequest("Amount must be a positive integer")
        exchange.checkPassword(body.password)
        val userId = exchange.session.userId
        val wallet = exchange.backend.wallets.of(userId)
        wallet.withdrawalKeys[key]?.let { (id, keyAmount) ->
            if (keyAmount != amount.toString()) throw conflict("Idempotency key was already used for a different request")
            return@post wallet.withdrawals.first { it.id == id }
        }
        val card = wallet.bankCard ?: throw badRequest("Bind a bank card before requesting a withdrawal")
        if (amount < MIN_WITHDRAWAL_CENTS) throw badRequest("Minimum withdrawal amount is CNY 10.00")
        if (amount > wallet.availableCents) throw badRequest("Insufficient wallet balance")
        val withdrawal = Withdrawal(
            id = UUID.randomUUID().toString(),
            amountCents = amount.toString(),
            bankName = card.bankName,
            branchName = card.branchName,
            holderNameMasked = card.holderNameMasked,
            cardNumberMasked = card.cardNumberMasked,
            lastFour = card.lastFour,
            createdAt = Instant.now().toString(),
        )
        wallet.withdrawals += withdrawal
        wallet.withdrawalKeys[key] = withdrawal.id to amount.toString()
        exchange.backend.moveFunds(userId, wallet, "WITHDRAWAL_FREEZE", amount, -amount, amount, withdrawal.id, null)
        withdrawal
    }
}

/** The operator credits a wallet, as the admin console does. */
fun Backend.creditWallet(userId: String, cents: Long, reason: String) {
    moveFunds(userId, wallets.of(userId), "ADMIN_CREDIT", cents, cents, 0, null, reason)
}

/** The operator reports a pending withdrawal paid: its frozen amount leaves the wallet. */
fun Backend.completeWithdrawal(userId: String, withdrawalId: String, payoutReference: String) {
    val wallet = wallets.of(userId)
    val index = wallet.withdrawals.indexOfFirst { it.id == withdrawalId && it.status == "PENDING" }
    if (index < 0) throw notFound("Withdrawal not found")
    val withdrawal = wallet.withdrawals[index]
    wallet.withdrawals[index] = withdrawal.copy(status = "COMPLETED", payoutReference = payoutReference, processedAt = Instant.now().toString())
    val amount = withdrawal.amountCents.toLong()
    moveFunds(userId, wallet, "WITHDRAWAL_COMPLETE", amount, 0, -amount, withdrawalId, null, "WITHDRAWAL_COMPLETED")
}

private fun Backend.moveFunds(
    userId: String,
    wallet: WalletRecord,
    type: String,
    amount: Long,
    availableDelta: Long,
    frozenDelta: Long,
    withdrawalId: String?,
    reason: String?,
    event: String = type,
) {
    wallet.availableCents += availableDelta
    wallet.frozenCents += frozenDelta
    wallet.ledger += WalletLedgerEntry(
        id = UUID.randomUUID().toString(),
        type = type,
        amountCents = amount.toString(),
        availableDeltaCents = availableDelta.toString(),
        frozenDeltaCents = frozenDelta.toString(),
        availableAfterCents = wallet.availableCents.toString(),
        frozenAfterCents = wallet.frozenCents.toString(),
        withdrawalId = withdrawalId,
        reason = reason,
        createdAt = Instant.now().toString(),
    )
    walletChanged(userId, wallet, event, withdrawalId)
}

private fun Backend.walletChanged(userId: String, wallet: WalletRecord, reason: String, withdrawalId: String? = null) {
    wallet.updatedAt = Instant.now()
    record(userId, "wallet.changed", WalletChangedEvent(reason = reason, withdrawalId = withdrawalId))
}

/** Wallet and bank card changes need the account password. */
private fun Exchange.checkPassword(password: String?) {
    if (password == null || !Secrets.verifyPassword(password, user.passwordHash)) throw forbidden("Password is incorrect")
}

/** A page of [items] by the page and limit query parameters (pages start at 1). */
fun <T> Exchange.numberedPage(items: List<T>, defaultLimit: Int): Page<T> {
    val page = query("page")?.let { it.toIntOrNull()?.takeIf { number -> number >= 1 } ?: throw badRequest() } ?: 1
    val limit = (query("limit")?.let { it.toIntOrNull() ?: throw badRequest() } ?: defaultLimit).coerceIn(1, 100)
    return Page(items.drop((page - 1) * limit).take(limit), page, limit, items.size)
}
