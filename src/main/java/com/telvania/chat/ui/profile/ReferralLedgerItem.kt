/*
 * Lazy-list item renderer that casts the entry at an index to GrowthPointLedgerEntry and draws it
 * with GrowthPointCard.
 */
package com.telvania.chat.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telvania.chat.data.api.GrowthPointLedgerEntry

internal class ReferralLedgerItem(private val items: List<Any>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Other item types throw ClassCastException.
        val entry = items[index] as GrowthPointLedgerEntry
        GrowthPointCard(entry)
    }
}
