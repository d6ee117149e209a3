/*
 * Groups a referral code and invite path with the settings and a point account.
 */
package com.telvania.chat.data.api

data class ReferralOverview(
    val referralCode: String = "",
    val invitePath: String = "",
    val settings: ReferralSettings = ReferralSettings(),
    val account: GrowthPointAccount = GrowthPointAccount()
)
