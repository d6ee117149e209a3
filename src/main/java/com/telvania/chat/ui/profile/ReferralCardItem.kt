/*
 * Lazy-list item renderer that casts the entry at an index to Referral and shows it in a
 * full-width Card.
 */
package com.telvania.chat.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telvania.chat.data.api.Referral

internal class ReferralCardItem(private val items: List<Any>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // A non-Referral item here throws ClassCastException.
        val referral = items[index] as Referral
        Card(modifier = Modifier.fillMaxWidth()) {
            ReferralCardContent(referral)
        }
    }
}
