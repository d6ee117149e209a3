package com.telvania.chat.ui.profile

import com.telvania.chat.data.api.GrowthPointLedgerEntry
import com.telvania.chat.data.api.Page
import com.telvania.chat.data.api.Referral
import com.telvania.chat.data.api.ReferralOverview

/** Referral UI state. */
data class ReferralUiState(
    val overview: ReferralOverview? = null,
    val invitations: Page<Referral>? = null,
    val ledger: Page<GrowthPointLedgerEntry>? = null,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
)
