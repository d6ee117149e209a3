/*
 * Wraps the referral card body in a full-width Material Card for use as a lazy list item. Its five
 * constructor values pass unchanged to ReferralCardColumnContent.
 */
package com.telvania.chat.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import com.telvania.chat.data.api.ReferralOverview

/** List item wrapping the referral card body in a full-width card. */
internal class ReferralCardItemContent(
    private val overview: ReferralOverview,
    private val inviteUrl: String,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Card(Modifier.fillMaxWidth()) {
            // A new ReferralCardColumnContent is built each time this item composes and is invoked
            // with the Card's ColumnScope. The copied state is not recreated here, so it stays
            // owned by whoever passed it in.
            com.telvania.chat.ui.profile.ReferralCardColumnContent(
                overview,
                inviteUrl,
                context,
                clipboard,
                copied
            ).invoke(this)
        }
    }
}
