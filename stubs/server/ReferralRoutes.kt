// Stand-in of the chat backend, which can't be had here: the caller's referral code and invite
// path, the users who registered with it (AuthRoutes keeps the inviter on the new user), growth
// points and their ledger, as the referral screen calls them, and the operator's review of a
// referral (approving one credits the inviter's reward) for tests.
package com.telvania.chat.stub.server

import com.telvania.chat.data.api.GrowthPointAccount
import com.telvania.chat.data.api.GrowthPointLedgerEntry
import com.telvania.chat.data.api.Referral
import com.telvania.chat.data.api.ReferralOverview
import com.telvania.chat.data.api.ReferralSettings
import java.time.Duration
import java.time.Instant
import java.util.UUID

class ReferralReview(val status: String, val reviewedAt: Instant, val reason: String?)

class ReferralState {
    var settings = ReferralSettings()
    /** The review of each referral, by the invited user's id (one referral per invited user). */
    val reviews = HashMap<String, ReferralReview>()
    /** Each user's growth point entries, oldest first. */
    val ledgers = HashMap<String, MutableList<GrowthPointLedgerEntry>>()

    init {
        clear()
    }

    fun clear() {
        settings = ReferralSettings("default", true, 100, 7, 3, Instant.now().toString())
        reviews.clear()
        ledgers.clear()
    }
}

fun Router.referralRoutes() {
    get("/api/v1/referrals") { exchange ->
        val me = exchange.user
        val ledger = exchange.backend.referrals.ledgers[me.user.id].orEmpty()
        ReferralOverview(
            referralCode = me.referralCode,
            invitePath = "/invite/${me.referralCode}",
            settings = exchange.backend.referrals.settings,
            account = GrowthPointAccount(
                balance = ledger.sumOf { it.amount },
                lifetimeEarned = ledger.filter { it.amount > 0 }.sumOf { it.amount },
                updatedAt = ledger.lastOrNull()?.createdAt.orEmpty(),
            ),
        )
    }

    // Newest first.
    get("/api/v1/referrals/invitations") { exchange ->
        val backend = exchange.backend
        val me = exchange.user
        val invited = backend.users.values.filter { it.referredBy == me.user.id }.reversed()
        exchange.numberedPage(invited.map { backend.referralOf(me, it) }, 20)
    }

    get("/api/v1/referrals/ledger") { exchange ->
        exchange.numberedPage(exchange.backend.referrals.ledgers[exchange.session.userId].orEmpty().reversed(), 20)
    }
}

private fun Backend.referralOf(inviter: UserRecord, invitee: UserRecord): Referral {
    val review = referrals.reviews[invitee.user.id]
    return Referral(
        id = invitee.user.id,
        inviter = inviter.publicUser,
        invitee = invitee.publicUser,
        status = review?.status ?: "PENDING",
        eligibleAt = Instant.parse(invitee.user.createdAt).plus(Duration.ofDays(referrals.settings.minAgeDays.toLong())).toString(),
        reviewedAt = review?.reviewedAt?.toString(),
        decisionReason = review?.reason,
        createdAt = invitee.user.createdAt,
        updatedAt = (review?.reviewedAt?.toString() ?: invitee.user.createdAt),
    )
}

/**
 * The operator's risk review of the referral of [inviteeId]. Approving it while rewards are on
 * credits the inviter once; a referral is reviewed only once.
 */
fun Backend.reviewReferral(inviteeId: String, approved: Boolean, reason: String? = null) {
    val inviterId = users[inviteeId]?.referredBy ?: throw notFound("Referral not found")
    if (inviteeId in referrals.reviews) throw conflict("Referral has already been reviewed")
    val now = Instant.now()
    referrals.reviews[inviteeId] = ReferralReview(if (approved) "APPROVED" else "REJECTED", now, reason)
    val settings = referrals.settings
    if (!approved || !settings.enabled || settings.rewardPoints <= 0) return
    val ledger = referrals.ledgers.getOrPut(inviterId) { mutableListOf() }
    ledger += GrowthPointLedgerEntry(
        id = UUID.randomUUID().toString(),
        referralId = inviteeId,
        type = "REFERRAL_REWARD",
        amount = settings.rewardPoints,
        balanceAfter = ledger.sumOf { it.amount } + settings.rewardPoints,
        operationKey = "referral:$inviteeId",
        reason = reason,
        createdAt = now.toString(),
    )
}
