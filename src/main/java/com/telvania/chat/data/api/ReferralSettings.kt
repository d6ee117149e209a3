/*
 * Holds a referral switch, reward points and two day minimums, all defaulting to off or zero.
 */
package com.telvania.chat.data.api

data class ReferralSettings(
    val id: String = "",
    val enabled: Boolean = false,
    val rewardPoints: Int = 0,
    val minAgeDays: Int = 0,
    val minActiveDays: Int = 0,
    val updatedAt: String = ""
)
